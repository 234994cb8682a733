/*
 * Cycles through a fixed array of Targets in order, returning one per selectAndIncrease call, or
 * null when the array is empty.
 */
package cn.com.drabevia.asdk.remoting.web.invoker;

import java.util.Arrays;
import java.util.List;

/**
 * 
 * <p>Title:RoundTarget </p>
 * <p>Description: </p>
 *
 */
public class RoundTarget{

	private final Target[] targets;
	private int index=0;

	RoundTarget(Target[] targets){
		this.targets=targets;
	}
	
	/**
	 * 
	 * select
	 * @return
	 */
	public Target selectAndIncrease(){
		
		if(targets.length<=0){
			return null;
		}
		
		// Masking with Integer.MAX_VALUE keeps the position non-negative after index overflows.
		// With 3 targets, successive calls pick 0, 1, 2, 0 and so on.
		int curr=(index++&Integer.MAX_VALUE)%targets.length;
		
		return targets[curr];
	}

	/**
	 * 
	 * size
	 * @return
	 */
	public int size() {

		return targets.length;
	}

	/**
	 * 
	 * asList
	 */
	public List<Target> asList() {

		return Arrays.asList(targets);
	}
}
