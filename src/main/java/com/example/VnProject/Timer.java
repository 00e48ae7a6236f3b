/*
 * Loops on the calling thread: one engine tick, then a one-second sleep, until the thread is
 * interrupted.
 */
package com.example.VnProject;

/**
 * Gives the native engine its tick about once a second until the task is cancelled.
 */
public class Timer implements Runnable {
    @Override
    public void run() {
        while (!Thread.interrupted()) {
            VnetClass.Clibrary.INSTANTCE.AndroidEnTimerWrapper();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
