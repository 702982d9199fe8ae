/* Stand-in for androidx.activity.enableEdgeToEdge: content draws behind the system bars. */
package androidx.activity

fun ComponentActivity.enableEdgeToEdge() {
    window.setDecorFitsSystemWindows(false)
}
