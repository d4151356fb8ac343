/*
 * Parses a row-selection string such as "1-3,7" into inclusive integer ranges and tracks the
 * lowest and highest bound across all of them. Each range passes through captureMinMax, which
 * widens the minimum and maximum and adds the range to the list. The spec "none" or "-1" gives the
 * single range -1..-1, and null gives 0..DEFAULT_MAX_VALUE, which isDefaulted recognizes.
 */
package org.fenlalor.dams.content_importer.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.Range;

public class Ranges
{
	/**
	 * Marks the minimum or maximum as not yet set, so the first range captured sets both bounds.
	 */
	public static int NO_VALUE = -999999999;
	public static int DEFAULT_MAX_VALUE = 999999999;
	public static int DEFAULT_MIN_VALUE = 0;
	private int minimum = NO_VALUE;
	private int maximum = NO_VALUE;
	private List<Range<Integer>> rangeList = new ArrayList<Range<Integer>>();

	public Ranges (String rangeStr)
	{
		setRanges(rangeStr);
	}

	public void setRanges (String rangeStr)
	{
		if ( "none".equalsIgnoreCase(rangeStr) || "-1".equalsIgnoreCase(rangeStr) )
		{
			captureMinMax(Range.between(-1, -1));
		}
		else if ( rangeStr != null )
		{
			// Spaces are removed before splitting, so "1 - 3, 7" becomes the pieces "1-3" and "7".
			List<String> ranges = Stream.of(rangeStr.replace(" ", "").split(","))
					.map(String::trim)
					.collect(Collectors.toList());

			for ( String range : ranges )
			{
				Range<Integer> newRange;
				try
				{
					if ( range.contains("-") )
					{
						// A piece such as "5-" splits into one part, so parts[1] throws and is
						// reported as an invalid range; "1-2-3" parses its first two parts and
						// then fails the length check.
						String[] parts = range.split("-");

						int num1 = fixZeros(Integer.parseInt(parts[0]));
						int num2 = fixZeros(Integer.parseInt(parts[1]));

						if ( parts.length != 2 )
						{
							throw new RuntimeException("Invalid range encountered (" + range + ")");
						}

						// Range.between puts its bounds in order, so "9-4" is stored as 4..9.
						newRange = Range.between(num1, num2);
					}
					else
					{
						int rangeVal = fixZeros(Integer.parseInt(range));

						newRange = Range.between(rangeVal, rangeVal);
					}
				}
				catch ( ArrayIndexOutOfBoundsException aioobe )
				{
					throw new RuntimeException("Invalid range encountered (" + range + ")");
				}

				captureMinMax(newRange);
			}
		}
		else
		{
			captureMinMax(Range.between(DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE));
		}

	}

	private int fixZeros (Integer num)
	{
		if ( num < 0 )
		{
			return 0;
		}

		return num;
	}

	public boolean contains (int n)
	{
		for ( Range<Integer> r : rangeList )
		{
			if ( r.contains(n) )
			{
				return true;
			}
		}

		return false;
	}

	public void captureMinMax (Range<Integer> r)
	{
		int min = r.getMinimum();
		int max = r.getMaximum();

		// While a bound is still NO_VALUE, the range's own bound is taken as is.
		if ( min < minimum || minimum == NO_VALUE )
		{
			minimum = min;
		}

		if ( max > maximum || maximum == NO_VALUE )
		{
			maximum = max;
		}

		rangeList.add(r);
	}

	public boolean overMax (int n)
	{
		if ( n > maximum )
		{
			return true;
		}

		return false;
	}

	public boolean hasRanges ()
	{
		if ( rangeList.size() == 0 )
		{
			return false;
		}

		return true;
	}

	public int getTotalRangeValues ()
	{
		List<Integer> list = new ArrayList<>();

		// With one range the count is its width, e.g. "5-10" gives 10 - 5 + 1 = 6.
		if ( rangeList.size() == 1 )
		{
			return (maximum - minimum) + 1;
		}

		// Ranges may overlap, so only distinct values are counted: "1-3,2-5" covers 1..5 and gives
		// five values.
		for ( Range<Integer> r : rangeList )
		{
			for ( int i = r.getMinimum(); i <= r.getMaximum(); i++ )
			{
				if ( !list.contains(i) )
				{
					list.add(i);
				}
			}
		}

		return list.size();
	}

	public boolean isDefaulted ()
	{
		// True for the null spec, or for any other single range of exactly 0..DEFAULT_MAX_VALUE.
		if ( DEFAULT_MAX_VALUE == maximum && DEFAULT_MIN_VALUE == minimum && rangeList.size() == 1 )
		{
			return true;
		}

		return false;
	}

	/**
	 * Getter for property 'minimum'.
	 *
	 * @return Value for property 'minimum'.
	 */
	public int getMinimum ()
	{
		return minimum;
	}

	/**
	 * Getter for property 'maximum'.
	 *
	 * @return Value for property 'maximum'.
	 */
	public int getMaximum ()
	{
		return maximum;
	}

	/**
	 * Getter for property 'rangeList'.
	 *
	 * @return Value for property 'rangeList'.
	 */
	public List<Range<Integer>> getRangeList ()
	{
		return rangeList;
	}

	/**
	 * Setter for property 'minimum'.
	 *
	 * @param minimum Value to set for property 'minimum'.
	 */
	public void setMinimum ( int minimum )
	{
		this.minimum = minimum;
	}

	/**
	 * Setter for property 'maximum'.
	 *
	 * @param maximum Value to set for property 'maximum'.
	 */
	public void setMaximum ( int maximum )
	{
		this.maximum = maximum;
	}

	/**
	 * Setter for property 'rangeList'.
	 *
	 * @param rangeList Value to set for property 'rangeList'.
	 */
	public void setRangeList ( List<Range<Integer>> rangeList )
	{
		this.rangeList = rangeList;
	}
}
