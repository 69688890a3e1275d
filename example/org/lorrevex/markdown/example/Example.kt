package org.lorrevex.markdown.example
fun main() {}
