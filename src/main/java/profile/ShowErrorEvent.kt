/*
 * Bus event carrying a failed update's error to its observers.
 */
package profile

class ShowErrorEvent(val error: Throwable)
