/*
 * Lists media server kinds with fixed integers from getValue; lacking IDBrowserService,
 * TwonkyServer is 1 here.
 */
package ch.renvilia.idbrowser.preferences;

/**
 * The supported mediaserver type by IDBrowser.  
 */
public enum MediaserverType
{
	IDBrowserStreamingService(0), TwonkyServer(1), SambaServer(2);

	private final int deviceType;

	private MediaserverType(int deviceType)
	{
		this.deviceType = deviceType;
	}

	public int getValue()
	{
		return deviceType;
	}
}
