/*
 * Treats a list of numbers as a vector and updates it in place, element by element. It can copy
 * another sample, add it, divide by a number, or keep the minimum or maximum against it. Null
 * entries are left alone, and an empty target simply takes a copy of the source.
 */
package com.quarorix.liblabclient.domain.sample;

import java.util.ArrayList;

@Deprecated
public class DataSample extends ArrayList<Number> {

	/**
	 * Length of one sample in seconds: 60 × 5 = 300.
	 */
	public static Long SAMPLE_RANGE = 60L * 5L;

	public void Copy(DataSample s) {
		clear();

		for (Number n : s) {
			add(n);
		}
	}

	public void Add(DataSample s) {
		if (s.size() == 0)
			return;

		if (size() == 0) {
			Copy(s);
			return;
		}

		// Walks the source's indices; results are stored as Double whatever Number type was there
		// before.
		for (int i = 0; i < s.size(); i++) {
			Number ss = s.get(i);
			Number tt = get(i);

			if (ss != null && tt != null)
				set(i, ((tt.doubleValue() + ss.doubleValue())));
		}
	}

	public void Div(Double d) {
		for (int i = 0; i < size(); i++) {

			// Division is in double, so d of zero gives Infinity or NaN instead of throwing.
			if (get(i) != null)
				set(i, get(i).doubleValue() / d);

		}
	}

	private void MinMax(DataSample s, Boolean bMin) {

		if (s.size() == 0)
			return;

		if (size() == 0) {
			Copy(s);
			return;
		}

		Boolean bEq1;
		Boolean bFinal;

		for (int i = 0; i < s.size(); i++) {
			Number ss = s.get(i);
			Number tt = get(i);

			if (ss != null && tt != null) {
				bEq1 = (ss.doubleValue() < tt.doubleValue());

				// Min replaces an entry when ss < tt, and Max replaces it when ss >= tt. Example:
				// with tt 3 and ss 5, Min keeps 3 and Max sets 5.
				bFinal = (((bMin == true) && (bEq1 == true)) || ((bMin == false) && (bEq1 == false)));

				if (bFinal) {
					set(i, ss);
				}
			}
		}
	}

	public void Min(DataSample s) {
		MinMax(s, true);
	}

	public void Max(DataSample s) {
		MinMax(s, false);
	}
}
