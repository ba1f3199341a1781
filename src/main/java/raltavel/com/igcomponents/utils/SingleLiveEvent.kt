package raltavel.com.igcomponents.utils

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Delivers each value set (or posted) once: an observer registered later does not get it again.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<T>) {
        // The first observer to see a new value clears the flag. With several observers, only one
        // of them receives each value.
        super.observe(owner, Observer<T> { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        })
    }

    /**
     * postValue ends in setValue on the main thread, so posted values raise the flag too.
     */
    override fun setValue(value: T?) {
        pending.set(true)
        super.setValue(value)
    }
}
