package com.evlavo.netivimbt;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DigitInputFilter implements InputFilter {
	
	Pattern mPattern;
	
	/**
	 * For example, (3, 2) yields "[0-9]{0,3}+((\.[0-9]{0,2})?)||(\.)?".
	 */
	public DigitInputFilter (int DigitsBeforePoint,int DigitsAfterPoint){
		mPattern = Pattern.compile("[0-9]{0,"+DigitsBeforePoint+"}+((\\.[0-9]{0,"+DigitsAfterPoint+"})?)||(\\.)?");
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		
		Matcher matcher;
		// Matches the text as this edit would leave it. Returning "" drops the insertion, and null
		// accepts it unchanged.
		matcher = mPattern.matcher(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
		if(!matcher.matches()){
			return "";
		}
		return null;
	}

}
