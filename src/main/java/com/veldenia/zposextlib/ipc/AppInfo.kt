/*
 * Serializable holder for an application's name, version, checksum and info text, all nullable and
 * unset until assigned.
 */
package com.veldenia.zposextlib.ipc

import java.io.Serializable

class AppInfo : Serializable {
    var applicationName: String? = null
    var applicationVersion: String? = null
    var applicationChecksum: String? = null
    var applicationInfo: String? = null

    companion object{
        private const val serialVersionUID = 1L
    }

}
