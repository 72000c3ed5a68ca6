package com.dradevio.quarorix.settings

/**
 * Intent extra keys shared between settings screens. Sender and receiver must use the same
 * constant.
 */
const val EXTRA_DEVICE_TYPE = "DEVICE_TYPE"
const val EXTRA_EXT_DEVICE = "EXT_DEVICE"
const val EXTRA_USER_AUTH = "USER_AUTH"
const val EXTRA_IS_DANGEROUS = "IS_DANGEROUS"
