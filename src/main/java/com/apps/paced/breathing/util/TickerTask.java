/*
 * Runs on the Timer's thread and only posts the ticker's callback to the ticker's Handler, which
 * runs it on that Handler's thread.
 */
package com.apps.paced.breathing.util;

import java.util.TimerTask;

final class TickerTask extends TimerTask {
	private Ticker ticker;
	
	TickerTask(Ticker ticker) {
		this.ticker = ticker;
	}
	
	@Override
	public final void run() {
		ticker.handler.post(ticker.callback);
	}
}
