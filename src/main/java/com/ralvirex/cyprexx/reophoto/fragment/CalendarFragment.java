/*
 * A page type that adds nothing to ReoFragment, the base it extends.
 */
package com.ralvirex.cyprexx.reophoto.fragment;

public class CalendarFragment extends ReoFragment {

}
