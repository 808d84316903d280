/*
 * Measures request throughput and, optionally, a moving average of per-request action time. A
 * caller calls recordSample once per request with a millisecond timestamp and that request's
 * action time. At the end of each sampling interval the sample updates the last, smoothed, peak
 * and minimum rates. Every method is synchronized, so the counters are shared safely across
 * threads.
 */
package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.resources.SmConnectionMessages;

import java.util.ResourceBundle;

class RateTracker
{

    private static final String MESSAGES_CLASSNAME = SmConnectionMessages.getName();
	private static ResourceBundle messages = ResourceBundle.getBundle( MESSAGES_CLASSNAME );

	// Rate attributes
	private float movingAverage = 0.0f;
	private long lastRate = 0;
	private long smoothedRate = 0;
	private long peakRate = 0;
	private long minRate = 0;

	private long requestCount = 0;
	private long lastTimestamp = 0;

	// Sampling interval in seconds
	private long intervalSeconds = 20L;
	private boolean useSmoothing = false;
	private float smoothingFactor = 0.99f;

	/**
	 * The interval is given in milliseconds and kept as whole seconds by integer division, so 1500
	 * becomes 1.
	 */
	RateTracker(long intervalMilliSeconds) throws SmAgentApiConnectionException
	{
		if( intervalSeconds <= 0L ) {
			throw new SmAgentApiConnectionException( messages.getString( "M_INVALID_REQUEST_COUNTER" ) );
		}

	    this.intervalSeconds = intervalMilliSeconds / 1000;
	}

	RateTracker(long intervalMillisec, boolean useSmoothing) throws SmAgentApiConnectionException
	{
		if(intervalSeconds <= 0L) {
			throw new SmAgentApiConnectionException( messages.getString( "M_INVALID_REQUEST_COUNTER" ) );
		}

        this.intervalSeconds = intervalMillisec / 1000;
		this.useSmoothing = useSmoothing;
	}

	synchronized float getMovingAverage()
	{
		return this.movingAverage;
	}

	synchronized long getLastRate()
	{
		return this.lastRate;
	}

	synchronized long getSmoothedRate()
	{
		return this.smoothedRate;
	}

	synchronized long getPeakRate()
	{
		return this.peakRate;
	}

	synchronized long getMinRate()
	{
		return this.minRate;
	}

	/**
	 * Moving-average state is cleared only when smoothing is on.
	 */
	synchronized void reset()
	{
		this.lastRate = 0L;
		this.smoothedRate = 0L;
		this.peakRate = 0L;
		this.minRate = 0L;
		this.requestCount = 0L;
		this.lastTimestamp = 0L;

		if( this.useSmoothing ) {
			this.smoothingFactor = 0.99f;
			this.movingAverage = 0.0f;
		}
	}

	synchronized void recordSample(long thisTimestamp, long thisActionTime)
	{
		// Seconds since the last rate sample
		long elapsedSeconds = (thisTimestamp - this.lastTimestamp) / 1000;

		// No baseline yet: the window opens only once the gap exceeds 10 seconds, and it starts at
		// the time the request began.
		if( this.lastTimestamp == 0L ) {
			// First sample: start measuring once more than 10 seconds have passed
			if( elapsedSeconds > 10L ) {
				this.lastTimestamp = thisTimestamp - thisActionTime;
				this.requestCount = 0L;
			}
		} else if( elapsedSeconds > this.intervalSeconds ) {
			// For example, 500 requests over 25 seconds gives 20 per second; smoothedRate is its
			// mean with the previous rate when that rate is positive.
			long thisRate = this.requestCount / elapsedSeconds;
			this.smoothedRate = (this.lastRate > 0) ? (this.lastRate + thisRate) / 2 : thisRate;
			this.lastRate = thisRate;
			this.peakRate = (this.lastRate > this.peakRate) ? this.lastRate : this.peakRate;
			// A zero minimum counts as unset and is replaced by the new rate.
			this.minRate = (this.minRate != 0) && (this.lastRate >= this.minRate) ?	this.minRate : this.lastRate;

			this.lastTimestamp = thisTimestamp;
			this.requestCount = 0L;

			if( this.useSmoothing ) {
				// Average over the last 'n' samples, where 'n' is half
				// the last rate, but at least 100.
				long numberOfStats = Math.max( 100L, (this.lastRate / 2) );
				// A last rate of 400 gives n = 200 and a factor of 0.995; anything up to 200 gives
				// n = 100 and a factor of 0.99.
				this.smoothingFactor = ((float)numberOfStats - 1L) / numberOfStats;
			}
		}

	  this.requestCount++;

		if( this.useSmoothing ) {
			// Exponential moving average: each new action time carries weight 1 − smoothingFactor.
			this.movingAverage = (this.movingAverage * this.smoothingFactor) + (thisActionTime * (1.0f - this.smoothingFactor));
		}
	}
}
