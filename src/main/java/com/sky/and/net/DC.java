package com.sky.and.net;

public class DC {
	//connect check key
	public static final String SYS_COMCHECK="COMCHECK";
	
	//control key definition
	public static final String CONTROL_KEY="__CK";
	
	public static final String SHOULD_CLOSE="SC";		//request close connection
	public static final String SHOULD_SEND="SS";		//request send data;
	public static final String MESSAGE_ADD="MA";		//add to server message queue
	public static final String MESSAGE_EXIT="EX";		//stop server thread
	public static final String MESSAGE_ACK="MK";		//control code
	public static final String MESSAGE_FAIL="MF";		//Operation fail
	public static final String MESSAGE_NA="NA";
	public static final String MESSAGE_START="MS";		//Ready to start message queue
	public static final String MESSAGE_REQUEST="MQ";	//Request to data send;
	public static final String MESSAGE_RESPONSE="MR";
	public static final String MESSAGE_END="ME";		//Finish message window
	
	public static final String MESSAGE_ACCEPT="AC";		//accept communication sync protocol
	public static final String MESSAGE_DENY="DY";
	public static final String MESSAGE_ASK="AK";		//request to check
	public static final String MESSAGE_CANCEL="CL";		//request to cancel
	
	//Data Map Key
	public static final String MESSAGE_KEY="__MK";
	public static final String PARAMETER_KEY="__PK";
	public static final String PARAM_MAP_KEY="__PM";
	public static final String PARAM_LIST_KEY="__PL";
	public static final String RESULT_MAP_KEY="__RMK";
	public static final String RESULT_LIST_KEY="__RLK";
	
	public static final String FAIL_KEY="FK";
	public static final String FAILCD_KEY="FCK";
	public static final String FAILST_KEY="FSK";
}
