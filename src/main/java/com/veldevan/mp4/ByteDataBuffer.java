/*
 * Queues byte chunks in arrival order and hands them out as fixed-size blocks or as one joined
 * array. put appends whole arrays. Each take method removes chunks from the front and splits the
 * last chunk it touches, pushing the unused tail back to the front so bytes stay in order. Every
 * method locks on dataList, so threads share one consistent queue.
 */
package com.veldevan.mp4;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ByteDataBuffer {
	final ArrayList<byte[]> dataList = new ArrayList<byte[]>();

	public boolean take(byte[] data) {
		synchronized (dataList) {
			if (dataList.size() == 0) {
				return false;
			}
			// data_count ends as the index of the chunk that completes the request. For example,
			// with chunks of 3, 4 and 5 bytes and a 6-byte request, the loop stops at index 1 with
			// listSize 7.
			int data_count = 0;
			int listSize = 0;
			for (data_count = 0; data_count < dataList.size(); data_count++) {
				listSize = listSize + dataList.get(data_count).length;
				if (listSize >= data.length) {
					break;
				}
			}
			// When too few bytes are queued, this returns false and leaves both the queue and data
			// unchanged.
			if (listSize < data.length) {
				return false;
			}

			int index = 0;
			int count = data_count;
			for (; count > 0; count--) {
				byte[] tmp_buffer = dataList.remove(0);
				System.arraycopy(tmp_buffer, 0, data, index, tmp_buffer.length);
				index = index + tmp_buffer.length;
			}
			count = data.length - index;
			// This chunk supplies the last count bytes. In the 3/4/5 example count is 3, so one
			// byte of the 4-byte chunk returns to the front as a new array.
			byte[] tmp_data = dataList.remove(0);
			if (tmp_data.length > count) {
				System.arraycopy(tmp_data, 0, data, index, count);
				byte[] temp = new byte[tmp_data.length - count];
				System.arraycopy(tmp_data, count, temp, 0, temp.length);
				dataList.add(0, temp);
			} else {
				System.arraycopy(tmp_data, 0, data, index, count);
			}
		}
		return true;
	}

	/**
	 * Returns null when the queue is empty, and a lone chunk as the same array without copying.
	 * Otherwise it joins all chunks in order into one new array and empties the queue.
	 */
	public byte[] takeAll() {
		synchronized (dataList) {
			if (dataList.size() == 0) {
				return null;
			} else if (dataList.size() == 1) {
				return dataList.remove(0);
			}

			int length = 0;
			for (int index = 0; index < dataList.size(); index++) {
				length = length + dataList.get(index).length;
			}
			byte[] all_data = new byte[length];
			int offset = 0;
			for (int index = 0; index < dataList.size(); index++) {
				System.arraycopy(dataList.get(index), 0, all_data, offset,
						dataList.get(index).length);
				offset = offset + dataList.get(index).length;
			}
			dataList.clear();
			return all_data;
		}
	}

	/**
	 * Works like take(byte[]) but is sized by the buffer's capacity, since clear sets position 0
	 * and limit to capacity. On success the buffer is rewound so reading starts at 0; on failure
	 * only position and limit are reset.
	 */
	public boolean take(ByteBuffer data) {
		data.clear();
		synchronized (dataList) {
			if (dataList.size() == 0) {
				return false;
			}
			int data_count = 0;
			int listSize = 0;
			for (data_count = 0; data_count < dataList.size(); data_count++) {
				listSize = listSize + dataList.get(data_count).length;
				if (listSize >= data.remaining()) {
					break;
				}
			}
			if (listSize < data.remaining()) {
				return false;
			}

			int count = data_count;
			for (; count > 0; count--) {
				byte[] tmp_buffer = dataList.remove(0);
				data.put(tmp_buffer);
			}
			count = data.remaining();
			byte[] tmp_data = dataList.remove(0);
			data.put(tmp_data, 0, count);
			if (tmp_data.length > count) {
				byte[] temp = new byte[tmp_data.length - count];
				System.arraycopy(tmp_data, count, temp, 0, temp.length);
				dataList.add(0, temp);
			}
		}
		data.rewind();
		return true;
	}

	public void put(byte[] data) {
		synchronized (dataList) {
			dataList.add(data);
		}
	}

	public void clear() {
		synchronized (dataList) {
			dataList.clear();
		}
	}
}
