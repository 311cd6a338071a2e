/*
 * Holds two fixed lib and deploy/lib paths; main does nothing.
 */
package com.bridetia.facebook.plugin;

public class Test {
	
	static String fromlib="E:\\GitNdp\\pmdr\\mq-services\\target\\lib";
	
	static String todeploylib="E:\\GitNdp\\pmdr\\mq-services\\target\\deploy\\lib";

	public static void main(String[] args) {
	}
}
