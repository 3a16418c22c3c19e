/*
 * Keeps kernel log messages in arrival order up to the capacity mFifoSize, evicting from the head.
 * A caller frees room with ensureSpace, which returns the evicted messages so the rows can be
 * dropped, then calls appendMessages. appendMessages never trims, so skipping ensureSpace lets the
 * queue grow past capacity.
 */
package com.jalrarel.gat.kernellog.view;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Bounded FIFO of kernel log messages. The receiver thread appends while the UI thread reads, so
 * every method locks the list itself (the receiver also locks it around ensureSpace + append).
 */
public final class KernelLogMessageList {
	private final Deque<KernelLogMessage> mQueue = new ArrayDeque<KernelLogMessage>();
	private int mFifoSize;

	public KernelLogMessageList(int maxMessages) {
		mFifoSize = maxMessages;
	}

	/** Drops the oldest messages when the list shrinks below its current length. */
	public synchronized void resize(int n) {
		mFifoSize = n;
		while (mQueue.size() > mFifoSize) {
			mQueue.removeFirst();
		}
	}

	/** Evicts and returns the oldest messages so that count more fit. */
	public synchronized List<KernelLogMessage> ensureSpace(int count) {
		List<KernelLogMessage> removed = new ArrayList<KernelLogMessage>();
		// With size 5, capacity 5 and count 2, two messages go. The isEmpty test ends the loop
		// when count alone exceeds capacity: every old message goes and the batch still lands over
		// the limit.
		while (!mQueue.isEmpty() && mQueue.size() + count > mFifoSize) {
			removed.add(mQueue.removeFirst());
		}
		return removed;
	}

	public synchronized void appendMessages(List<KernelLogMessage> messages) {
		mQueue.addAll(messages);
	}

	public synchronized void clear() {
		mQueue.clear();
	}

	/** A copy of the current messages, oldest first. */
	public synchronized List<KernelLogMessage> getAllMessages() {
		return new ArrayList<KernelLogMessage>(mQueue);
	}
}
