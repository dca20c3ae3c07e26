package com.evlavo.netivimbt.network;

public interface ServerCommResultCallback {
	/**
	 * Status values for onServerCommResult. For CheckNetivimSupportTask, data is non-null only
	 * with STATUS_SUCCESS.
	 */
	public int STATUS_SUCCESS = 0;
	public int STATUS_NO_NETWORK = 1;
	public int STATUS_SERVER_ERROR = 2;
	public int STATUS_PARAM_ERROR = 3;
	public int STATUS_BAD_CREDENTIALS = 4;
	
	/**
	 * To be called when EvlavoBT service response is ready.
	 * 
	 * @param status connection status
	 * @param data server data. For CheckNetivimSupport it is parsed by {@link CheckNetivimSupportParser}
	 */
	public void onServerCommResult(int status, String data);
}
