/*
 * Keeps per-sender counts of pending push notifications in the map held by
 * MessagingService.messageCounts, so reads and writes here change that same map. Callers use the
 * one lazily created instance to put counts, read them (missing senders read as zero) and add them
 * up with aggregate.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A singleton that manages the counts for pending push-notifications.
 */
public class PendingNotificationsCount {

	private static PendingNotificationsCount instance;
	
	private Map<String, Integer> counts;
	
	private PendingNotificationsCount() {
		// Only the map reference is copied, so put and clear here are seen through
		// MessagingService.messageCounts.
		this.counts = MessagingService.messageCounts;
	}
	
	public static PendingNotificationsCount getInstance() {
		if (instance == null) {
			instance = new PendingNotificationsCount();
		}
		return instance;
	}
	
	/**
	 * Aggregate all the pending message counts.
	 * @return a count of all pending messages
	 */
	public long aggregate() {
		long total = 0l;
		Set<String> keys = this.counts.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			// The counts {a=2, b=3} add up to 5.
			Integer count = get(key);
			total += count.intValue();
		}
		return total;
	}
	
	public Integer put(String fromOid, Integer count) {
		return this.counts.put(fromOid, count);
	}
	
	public Integer get(Object fromOid) {
		Integer count = this.counts.get(fromOid);
		// A missing sender is stored as 0, so the key then exists but the aggregate total does not
		// change.
		if (count == null) {
			count = 0;
			put((String) fromOid, count);
		}
		return count;
	}
	
	public void clear() {
		this.counts.clear();
	}
}
