// Stand-in for the maker's math renderer (org.lorrevex.math.core), which no registry serves:
// only the members this project calls.
package org.lorrevex.math.core

enum class MathFontWeight { Regular, Bold }
