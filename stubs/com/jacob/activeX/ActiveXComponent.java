/*
 * Stand-in for JACOB's ActiveXComponent, for machines without Windows and COM: no program is
 * started; members called on it reach the ELO.office stand-in in Dispatch.
 */
package com.jacob.activeX;

import com.jacob.com.Dispatch;

public class ActiveXComponent extends Dispatch {

	public ActiveXComponent(String progId) {
		super(progId);
	}
}
