/*
 * Stand-in for the Alipay security SDK's task queue (not served by the registry), the owner that
 * com.alipay.apmobilesecuritysdk.g.c drains: tasks queue in c and run in order on one worker at a
 * time; access$3400 tells it the worker ended.
 */
package com.alipay.apmobilesecuritysdk.g;

import java.util.LinkedList;

final class b {
  final LinkedList<Runnable> c = new LinkedList<>();
  private boolean running;

  synchronized void a(Runnable task) {
    c.addLast(task);
    if (!running) {
      running = true;
      new Thread(new c(this)).start();
    }
  }

  static void access$3400(b owner) {
    synchronized (owner) {
      owner.running = false;
      if (!owner.c.isEmpty()) {
        owner.running = true;
        new Thread(new c(owner)).start();
      }
    }
  }
}
