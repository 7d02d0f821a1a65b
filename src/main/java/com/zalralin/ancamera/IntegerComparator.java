/*
 * Orders boxed Integers by ascending value and returns -1, 0 or 1, so compare(3, 7) gives -1.
 */
package com.zalralin.ancamera;

import java.util.Comparator;

final class IntegerComparator implements Comparator {

    final AnCameraActivity activity;


    IntegerComparator(AnCameraActivity activity) {
    	this.activity = activity;
    }

	public final int compare(Object obj, Object obj1) {
        int i = ((Integer)obj).intValue();
        int j = ((Integer)obj1).intValue();
        int k;
        // Explicit comparisons are used instead of subtraction, so extreme values cannot overflow,
        // and a null argument throws when it is unboxed.
        if (i < j)
            k = -1;
        else
        if (i == j)
        	k = 0;
        else
            k = 1;
        return k;
	}

}
