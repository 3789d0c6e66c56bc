/*
 * Runs transfer elements through threads in list order and keeps a map from each started element
 * to its thread. enqueue, resume and retry mark elements WAIT and schedule them; pause, cancel and
 * onDestroy stop threads and take elements out of the map. A thread's end arrives through
 * onFinished, which counts only elements still in the map and then frees the slot for the next
 * WAIT element.
 */
package com.telvelia.yunpan.model.oneos.transfer;

import com.telvelia.yunpan.model.log.LogLevel;
import com.telvelia.yunpan.model.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 上传/下载队列：按加入顺序启动 WAIT 任务，同时运行的线程不超过 getConcurrent()。
 * 所有队列操作都在 transferList 的锁内完成；线程结束时调用 onFinished。
 */
public abstract class TransferQueue<T extends TransferElement> extends TransferManager<T> {
    private static final String TAG = "TransferQueue";
    /**
     * Holds exactly the elements whose thread was started and has not yet been stopped or
     * finished; its size is the number of busy slots.
     */
    private final Map<T, Thread> running = new HashMap<>();
    /**
     * Once set, nothing new is accepted or started.
     */
    private boolean destroyed = false;

    public TransferQueue(boolean isUpload) {
        super(isUpload);
    }

    /** 为任务创建并启动传输线程 */
    protected abstract Thread startThread(T element);

    /** 停止传输线程，被停止的线程不再回调 */
    protected abstract void stopThread(Thread thread);

    /** 任务被取消后的清理 */
    protected void onCancelled(T element) {
    }

    /** 线程结束（完成或失败）时调用 */
    protected void onFinished(T element) {
        synchronized (transferList) {
            // Removal also frees the slot that schedule counts below.
            if (running.remove(element) == null) {
                return; // paused, cancelled or destroyed meanwhile
            }
            element.setSpeed(0);
            element.setTime(System.currentTimeMillis());
            Logger.p(LogLevel.DEBUG, IS_LOG, TAG, "Transfer [" + element.getSrcName() + "] result: " + element.getState());
            // Only completed elements leave the list and reach history; a FAILED element stays for
            // retry or clear.
            if (element.getState() == TransferState.COMPLETE) {
                transferList.remove(element);
                notifyTransferComplete(element);
                notifyTransferCount();
            }
            schedule();
        }
    }

    private void schedule() {
        if (destroyed) {
            return;
        }
        // Walks the list in order; e.g. with a limit of 2, [A START, B WAIT, C WAIT] starts B and
        // then stops, leaving C waiting.
        for (T element : transferList) {
            if (running.size() >= getConcurrent()) {
                break;
            }
            if (element.getState() == TransferState.WAIT) {
                // Set before the thread starts, so a later pass does not start the element again.
                element.setState(TransferState.START);
                running.put(element, startThread(element));
            }
        }
    }

    private void stop(T element) {
        // Removing first means the stopped thread's own onFinished call finds nothing and returns
        // early.
        Thread thread = running.remove(element);
        if (thread != null) {
            stopThread(thread);
        }
        element.setSpeed(0);
    }

    @Override
    public int enqueue(T element) {
        if (element == null) {
            return -1;
        }
        synchronized (transferList) {
            // Source paths are unique in the queue; a second element with the same path, or any
            // element after onDestroy, is refused with -1.
            if (destroyed || findElement(element.getSrcPath()) != null) {
                return -1;
            }
            transferList.add(element);
            notifyTransferCount();
            schedule();
            return element.hashCode();
        }
    }

    @Override
    public int cancel(String srcPath) {
        synchronized (transferList) {
            T element = findElement(srcPath);
            if (element == null) {
                return -1;
            }
            stop(element);
            transferList.remove(element);
            // Cleanup runs after the thread is stopped and the element is gone from the list.
            onCancelled(element);
            notifyTransferCount();
            schedule();
            return element.hashCode();
        }
    }

    @Override
    public boolean cancel() {
        synchronized (transferList) {
            for (T element : new ArrayList<>(transferList)) {
                stop(element);
                onCancelled(element);
            }
            transferList.clear();
        }
        // Sent outside the lock, since notifyTransferCount takes the lock again itself.
        notifyTransferCount();
        return true;
    }

    @Override
    public boolean pause(String srcPath) {
        synchronized (transferList) {
            T element = findElement(srcPath);
            if (element == null) {
                return false;
            }
            stop(element);
            // Keeps progress, so a later resume continues from here instead of from byte 0.
            element.setOffset(element.getLength());
            element.setState(TransferState.PAUSE);
            schedule();
            return true;
        }
    }

    @Override
    public boolean pause() {
        synchronized (transferList) {
            for (T element : transferList) {
                // Only WAIT and START elements are paused; FAILED and PAUSE elements keep their
                // state.
                if (element.getState() == TransferState.WAIT || element.getState() == TransferState.START) {
                    stop(element);
                    element.setOffset(element.getLength());
                    element.setState(TransferState.PAUSE);
                }
            }
        }
        return true;
    }

    @Override
    public boolean resume(String srcPath) {
        synchronized (transferList) {
            T element = findElement(srcPath);
            if (element == null) {
                return false;
            }
            // A running element is left alone, while PAUSE, FAILED or WAIT elements become WAIT
            // again.
            if (element.getState() != TransferState.START) {
                element.setOffset(element.getLength());
                element.setState(TransferState.WAIT);
                schedule();
            }
            return true;
        }
    }

    @Override
    public boolean resume() {
        return setWait(TransferState.PAUSE);
    }

    @Override
    public boolean retry() {
        return setWait(TransferState.FAILED);
    }

    /**
     * Moves every element in state from back to WAIT with its progress kept as the offset, then
     * fills free slots.
     */
    private boolean setWait(TransferState from) {
        synchronized (transferList) {
            for (T element : transferList) {
                if (element.getState() == from) {
                    element.setOffset(element.getLength());
                    element.setState(TransferState.WAIT);
                }
            }
            schedule();
        }
        return true;
    }

    @Override
    public boolean clear() {
        synchronized (transferList) {
            Iterator<T> iterator = transferList.iterator();
            while (iterator.hasNext()) {
                // Only FAILED elements are dropped; waiting, running and paused ones stay.
                if (iterator.next().getState() == TransferState.FAILED) {
                    iterator.remove();
                }
            }
        }
        notifyTransferCount();
        return true;
    }

    @Override
    public List<T> getTransferList() {
        synchronized (transferList) {
            return new ArrayList<>(transferList);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (transferList) {
            destroyed = true;
            // Copies the keys because stop removes entries from the map during the loop.
            for (T element : new ArrayList<>(running.keySet())) {
                stop(element);
            }
            transferList.clear();
        }
        notifyTransferCount();
    }

    @Override
    public T findElement(String srcPath) {
        synchronized (transferList) {
            for (T element : transferList) {
                if (element.getSrcPath().equals(srcPath)) {
                    return element;
                }
            }
        }
        return null;
    }
}
