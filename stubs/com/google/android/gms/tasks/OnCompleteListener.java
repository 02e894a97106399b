/* Stand-in for Play services tasks (not served by the registry): hears that a Task completed. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
