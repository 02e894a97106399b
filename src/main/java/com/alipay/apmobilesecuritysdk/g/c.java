package com.alipay.apmobilesecuritysdk.g;

/**
 * Drains the owner's task queue on a worker thread; whatever happens, the owner is notified in the
 * finally block.
 */
final class c implements Runnable
{
  final b a;

  c(b owner)
  {
    a = owner;
  }

  public final void run()
  {
    try
    {
      android.os.Process.setThreadPriority(0);
      // Run every queued task in order until the queue is empty
      while (true)
      {
        // Ends as soon as the queue is empty, so tasks added after this check are left to the next
        // run.
        if (a.c.isEmpty())
          return;
        Runnable task = (Runnable)a.c.pollFirst();
        if (task != null)
          task.run();
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      b.access$3400(a);
    }
  }
}
