/*
 * Carries a numeric HTTP-style return state with an optional message; the static http and http200
 * factories are shorthand for the constructors.
 */
package com.quarorix.liblabclient.core;

/**
 * Class containing a return state and an optional message
 * 
 */
public class LabReturn {
	/**
	 * Defaults to state 200 with a null message, the same result as http200().
	 */
	public LabReturn (){
		this.state = 200;
		this.message = null;
	}
	public LabReturn (int state){
		this.state = state;
		this.message = null;
	}
	public LabReturn (int state, String message){
		this.state = state;
		this.message = message;
	}
	public static LabReturn http (int state, String message){
		return new LabReturn (state, message);
	}
	public static LabReturn http (int state){
		return LabReturn.http(state, null);
	}
	public static LabReturn http200 (String message){
		return new LabReturn (200, message);
	}
	public static LabReturn http200 (){
		return LabReturn.http200 (null);
	}
	public int state;
	public String message;
}
