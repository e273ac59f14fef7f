package org.midaza.lib;

import org.midaza.Log;

/**
 * A WaitLatch can be used as a "latch" or as an unlimited semaphore. The waiter is notified
 * with signal() or signalAll(). If the signal was sent prior to the waiter
 * calling waitForSignal() then it will not wait and will return immediately.
 * Internally it just waits on this object until the ready flag is set,
 * with optional timeout.
 */

public class WaitLatch
{
    private String name;
    private int maxWait;
    private Log log;

    /**
     * Once set, this stays true until reset, so any number of later waits return immediately.
     */
    private boolean ready;

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Constructor, no timeout
     */

    public WaitLatch(String name, Log log)
    {
        this(name, 0, log);
    }

    /**
     * Creates a new waitable object
     * @param maxWait Maximum period to wait before failing (milliseconds), 0 for no timeout.
     */

    public WaitLatch(String name, int maxWait, Log log)
    {
        this.name = name;
        this.maxWait = maxWait;
        this.log = log;
    }

    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Waits for signal, with timeout - returns if timeout exceeded, but you won't know unless you test isReady()
     */

    public synchronized void waitForSignal()
    {
        log.debug(name + ": wait");

        if(maxWait==0) // no timeout
        {
            // The loop re-checks ready after every wakeup, so spurious wakeups do not end the
            // wait.
            while(!ready)
            {
                try
                {
                    log.debug(name + ": waiting");
                    wait();
                }
                catch(InterruptedException e)
                {
                    // This restores the interrupt status and stops waiting even though ready may
                    // still be false. Callers should check isReady.
                    log.debug(name + ": interrupt"); Thread.currentThread().interrupt(); break;
                }
            }
        }
        else
        {
            // The deadline is absolute, so wakeups do not extend the total wait. For example, with
            // maxWait=1000, a wakeup at 300 ms waits only the remaining 700 ms.
            long n = System.currentTimeMillis()+maxWait;

            while(!ready)
            {
                long timeout = n-System.currentTimeMillis();
                if(timeout<=0) break;
                try{ wait(timeout); }catch(InterruptedException e){ Thread.currentThread().interrupt(); break; }
            }
        }

        log.debug(name + ": ready");
    }

    /**
     * Signal only (resettable). Makes current or next wait return immediately. If there is more than one waiter then the
     * signal could be missed if the thread that made the signal call then resets the signal
     */

    public synchronized void signal()
    {
        log.debug(name + ": signal");
        ready = true;
        // notify wakes only one waiter. Other threads already waiting stay blocked until another
        // signal or a timeout, even though ready is now true.
        notify();
    }

    /**
     * Signal all (resettable). Makes current or next wait return immediately. If there is more than one waiter then the
     * signal will be missed if the thread that made the signal call then resets the signal
     */

    public synchronized void signalAll()
    {
        log.debug(name + ": signal all");
        ready = true;
        notifyAll();
    }

    /**
     * Reset the ready flag so that the next wait() will not return until signalled again.
     */

    public synchronized void reset()
    {
        log.debug(name + ": reset");
        ready = false;
    }
    
    /**
     * Check if ready was set
     */

    public synchronized boolean isReady()
    {
        return ready;
    }

    //-----------------------------------------------------------------------------------------------------------------
}

//---------------------------------------------------------------------------------------------------------------------

// EOF
