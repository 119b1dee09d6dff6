package handlers

import android.os.Handler
import android.os.Looper

/** A handler whose messages go to the callback it is made with. */
class MessageHandlerHolder(looper: Looper, callback: Callback) : Handler(looper, callback)

typealias FontHandlerHolder = MessageHandlerHolder
