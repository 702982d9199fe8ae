package androidx.activity

/** Stand-in for androidx.activity.enableEdgeToEdge: content draws behind the system bars. */
fun ComponentActivity.enableEdgeToEdge() {
    window.setDecorFitsSystemWindows(false)
}
