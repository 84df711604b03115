/*
 * A worker thread that takes Config tasks one at a time from its RequestManager's shared queue and
 * hands each back to the manager through dispatch. The queue is read and changed only while the
 * manager's lock is held. A worker with nothing to do waits on that lock, and the thread ends once
 * the manager stops running.
 */
package com.tencent.mbox;

final class TaskWorker extends Thread
{

    TaskWorker(RequestManager requestManager)
    {
        owner = requestManager;
        isTaskBusy = false;
    }

    public final void run()
    {
    outer:
    while(RequestManager.isRunning(owner))
    {
        Config task;
        taken:
        {
            synchronized(RequestManager.getLock(owner))
            {
                do
                {
                    if(RequestManager.getQueue(owner).size() != 0)
                    {
                        task = (Config)RequestManager.getQueue(owner).firstElement();
                        // a normal-priority worker leaves kind-1 tasks in the queue and retries later
                        if(getPriority() == 5 && task.getKind() == 1)
                        {
                            try
                            {
                                Thread.sleep(400L);
                            }
                            catch(InterruptedException e) { }
                            continue outer;
                        }
                        RequestManager.getQueue(owner).removeElement(task);
                        break taken;
                    }
                    try
                    {
                        // Waits until the lock is notified, then checks the queue again; if the
                        // manager has stopped, the thread returns.
                        RequestManager.getLock(owner).wait();
                    }
                    catch(InterruptedException e) { }
                } while(RequestManager.isRunning(owner));
                return;
            }
        }
        try
        {
            // The short pause and the dispatch run outside the lock, so other workers can take
            // tasks in the meantime.
            Thread.sleep(100L);
        }
        catch(InterruptedException e) { }
        isTaskBusy = false;
        RequestManager.dispatch(owner, task, this, false);
    }
    }

    /**
     * Volatile so that other threads read the current value; it is cleared before each dispatch.
     */
    volatile boolean isTaskBusy;
    private RequestManager owner;
}
