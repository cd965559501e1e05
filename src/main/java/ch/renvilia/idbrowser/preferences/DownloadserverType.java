/*
 * Lists download server kinds, each tied to a fixed integer from getValue; here SambaServer is 3.
 */
package ch.renvilia.idbrowser.preferences;

/**
 * The supported download server by IDBrowser.
 */
public enum DownloadserverType
{
	IDBrowserService(0), IDBrowserStreamingService(1), TwonkyServer(2), SambaServer(3);

	private final int deviceType;

	private DownloadserverType(int deviceType)
	{
		this.deviceType = deviceType;
	}

	public int getValue()
	{
		return deviceType;
	}
}
