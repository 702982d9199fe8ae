package com.synonix.app.ui

/** The icons that pages name through AppIcon. */
enum class AppIconName { CHEVRON_LEFT, ROTATE }
