package com.synonix.app.ui
