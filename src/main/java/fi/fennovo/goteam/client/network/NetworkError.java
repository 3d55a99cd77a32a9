/*
 * Carries the HTTP status code of a failed network request.
 */
package fi.fennovo.goteam.client.network;

public class NetworkError
{
	private int mHttpStatusCode;

	public NetworkError(int httpStatusCode)
	{
		mHttpStatusCode = httpStatusCode;
	}

	public int getHttpStatusCode()
	{
		return mHttpStatusCode;
	}
}
