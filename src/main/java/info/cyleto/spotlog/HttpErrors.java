/*
 * Outcome codes for an HTTP request: no error or one of four named exception kinds.
 */
package info.cyleto.spotlog;

public enum HttpErrors {
	  NO_ERROR,
	  ConnectTimeoutException,
	  SocketTimeoutException,
	  ClientProtocolException,
	  IOException
	}
