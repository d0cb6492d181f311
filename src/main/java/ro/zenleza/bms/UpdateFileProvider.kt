/*
 * Empty FileProvider subclass, declarable as its own separate provider.
 */
package ro.zenleza.bms

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
