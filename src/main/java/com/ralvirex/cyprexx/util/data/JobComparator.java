/*
 * Orders jobs by end date ascending, putting jobs without an end date before dated ones.
 */
package com.ralvirex.cyprexx.util.data;

import com.ralvirex.cyprexx.reophoto.model.Job;

import java.util.Comparator;

public class JobComparator implements Comparator<Job> {
    @Override
    public int compare(Job o1, Job o2) {
        if(o1.getEndDate()!=null && o2.getEndDate()!=null) {
            return o1.getEndDate().compareTo(o2.getEndDate());

        } else if(o1.getEndDate()==null && o2.getEndDate()!=null) {
            return -1;

        } else {
            // Reached when both dates are null, giving 0, or only o2's is null, giving 1.
            return o1.getEndDate()!=null && o2.getEndDate()==null ? 1 : 0;
        }
    }
}
