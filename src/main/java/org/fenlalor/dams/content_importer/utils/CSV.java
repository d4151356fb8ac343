package org.fenlalor.dams.content_importer.utils;

import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.fenlalor.dams.content_importer.models.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSV
{
	private static final Logger log = LoggerFactory.getLogger(CSV.class);
	private int numRows = 0;
	private int maxRows = Ranges.DEFAULT_MAX_VALUE;
	private Ranges ranges;
	private Iterator<Map<String, String>> rowIterator;

	public CSV (File file) throws IOException
	{
		rowIterator = csvReader(file, null, null);
	}

	/**
	 * Keeps the rows that pass the filter, and caps the count reported by getNumRows at maxRows. A
	 * null filterStr keeps every row.
	 */
	public CSV (File file, String filterStr, Ranges ranges, int maxRows) throws IOException
	{
		this.ranges = ranges;
		this.maxRows = maxRows;

		rowIterator = csvReader(file,
				filterStr != null ? new Filter(filterStr) : null, ranges);
	}

	public CSV (File file, String filterStr, Ranges ranges) throws IOException
	{
		this.ranges = ranges;
		Filter secondaryFilter = filterStr != null ? new Filter(filterStr) : null;
		rowIterator = csvReader(file, secondaryFilter, ranges);
	}

	/**
	 * When internalFilter and filterStr are both given, a row is kept only if it passes both.
	 */
	public CSV (File file, String filterStr, Ranges ranges, Integer maxRows, String internalFilter) throws IOException
	{
		this.ranges = ranges;
		this.maxRows = maxRows;

		Filter secondaryFilter = filterStr != null ? new Filter(filterStr) : null;
		Filter primaryFilter = internalFilter != null ? new Filter(internalFilter) : null;

		rowIterator = csvReader(file,secondaryFilter, ranges, primaryFilter);

	}

	private Iterator<Map<String, String>> csvReader ( File fileIn, Filter filter, Ranges ranges ) throws IOException
	{
		return csvReader(fileIn, filter, ranges, null);
	}

	/**
	 * This will return a CSV hashmap iterator
	 */
	private Iterator<Map<String, String>> csvReader ( File fileIn, Filter secondaryFilter, Ranges ranges, Filter primaryFilter) throws IOException
	{
		log.debug("Getting CSV from file.");
		List<Map<String, String>> newIterator = new ArrayList<Map<String, String>>();
		// The file is closed once its rows are read, or when a filter throws.
		try ( Reader reader = new FileReader(fileIn) )
		{
			//Read CSV Headers
			Iterator<Map<String, String>> iterator =
					new CsvMapper()
							.readerFor(Map.class)
							.with(CsvSchema.emptySchema().withHeader())
							.readValues(reader);

			//Read CSV Content Rows
			while ( iterator.hasNext() )
			{
				Map<String, String> csvRow = iterator.next();

				// A row is kept only when it passes every filter given.
				if ( passes(primaryFilter, csvRow) && passes(secondaryFilter, csvRow) )
				{
					newIterator.add(csvRow);
					numRows++;
				}
			}
		}

		return newIterator.listIterator();
	}

	/**
	 * A missing filter passes every row. A filter column that is not among the headers fails on
	 * the first row, rather than silently dropping every row.
	 */
	private boolean passes ( Filter filter, Map<String, String> csvRow )
	{
		if ( Objects.isNull(filter) )
		{
			return true;
		}

		if ( !csvRow.containsKey(filter.getColumn()) )
		{
			throw new RuntimeException(String.format("Invalid column specified (%s) in filter (%s)", filter.getColumn(), filter.getFilterStr()));
		}

		return filter.eval(csvRow.get(filter.getColumn()));
	}

	/**
	 * With ranges "1-10" and maxRows 5, this returns 5. With no ranges it is the number of kept
	 * rows, and maxRows is not applied.
	 */
	public int getNumRows ()
	{
		// If we have no ranges then simply return the number of rows read.
		if ( ranges == null )
		{
			return numRows;
		}

		// Use the rows read when the ranges are defaulted, otherwise the size of the ranges,
		// and cap the result at maxRows.
		int totalIterations;
		// Defaulted ranges (a null range string) select every row, so the rows read are the real
		// total.
		if ( ranges.isDefaulted() )
		{
			totalIterations = numRows;
		}
		else
		{
			totalIterations = ranges.getTotalRangeValues();
		}

		if ( maxRows < totalIterations )
		{
			totalIterations = maxRows;
		}

		return totalIterations;
	}

	public int getMaxRows ()
	{
		return maxRows;
	}

	public Ranges getRanges ()
	{
		return ranges;
	}

	public Iterator<Map<String, String>> getRowIterator ()
	{
		return rowIterator;
	}
}
