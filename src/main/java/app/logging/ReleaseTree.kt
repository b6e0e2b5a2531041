/*
 * Logging tree that sends warnings and errors to Crashlytics as single lines. Each line carries
 * the time, a process-wide session id, the tag, the level, a message capped at 500 characters and
 * the caller's source location.
 */
package app.logging

import android.text.TextUtils
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import logging.Logger
import java.util.Date
import java.util.UUID

class ReleaseTree : Logger.Tree() {

	companion object {
		/**
		 * Shared by all instances; it stays a random UUID until setSessionId replaces it.
		 */
		private var sessionId: String = UUID.randomUUID().toString()

		fun getSessionId(): String {
			return sessionId
		}

		fun setSessionId(id: String) {
			sessionId = id
		}

		// Skips the first two frames and any frame of the logging library itself
		private fun findCaller(t: Throwable): StackTraceElement? {
			val stackTrace = t.stackTrace
			for (i in 2 until stackTrace.size) {
				val element = stackTrace[i]
				if (!element.className.startsWith("timber.log.")) {
					return element
				}
			}
			return null
		}
	}

	override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
		val priorityName = when (priority) {
			// These levels return before any work, so they never reach Crashlytics.
			Log.VERBOSE, Log.INFO, Log.DEBUG -> return
			Log.WARN -> "WARNING"
			Log.ERROR -> "ERROR"
			Log.ASSERT -> "FATAL"
			else -> "UNKNOWN"
		}

		var lineNo = -1
		var className = ""
		var fileName = ""

		// A fresh exception captures the current stack; if no caller frame is found, the location
		// keeps empty names and line -1.
		findCaller(Exception())?.let {
			lineNo = it.lineNumber
			className = it.className + "." + it.methodName
			fileName = it.fileName ?: ""
		}

		var plainMessage = message.let {
			// The length test ignores surrounding whitespace, but the cut keeps the first 500
			// characters of the raw message.
			if (TextUtils.getTrimmedLength(message) > 500) {
				message.substring(0, 500) + "..."
			} else {
				message
			}
		}

		var completeMessage =
				"${Date()} $sessionId $tag $priorityName $plainMessage (caller: $fileName.$className:$lineNo)"

		FirebaseCrashlytics.getInstance().log(completeMessage)

	}

}
