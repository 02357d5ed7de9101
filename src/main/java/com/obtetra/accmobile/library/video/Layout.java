/*
 * Defines the video grid layout types and converts between a type, its ordinal, its preview
 * drawable and a LayoutType listing its cells. Plain grids get their cells from createCells, while
 * the two layouts with large cells list theirs by hand; custom and unspecified have neither
 * drawable nor LayoutType.
 */
package com.obtetra.accmobile.library.video;

import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.webservice.LayoutCell;
import com.obtetra.accmobile.library.webservice.LayoutType;

import java.util.ArrayList;

public class Layout
{
	/**
	 * Ordinals are the numbers LayoutsActivity reads from its intent extra and returns as its
	 * result, so adding or reordering constants changes what those numbers mean.
	 */
	public static enum LayoutTypes_t
	{
		unspecified,
		
		type1x1, 
		type1x2,
		type2x2, 
		type2x3,
		type2x4,
		
		type3x3,

		type1large2x2,
		type2large4x2,
		
		type4x4,
		type5x5,
		type6x6,
		
		custom
	}
	
	// ----------------------------------------------------------------------------
	// Look up drawable resource by layout type.
	// ----------------------------------------------------------------------------
	public static int lookUpDrawableResIdByLayoutType(LayoutTypes_t typeId)
	{
		// Returns 0, which Android never uses as a resource id, for type1x1, unspecified and
		// custom; LayoutsActivity leaves those three out of its list.
		switch (typeId)
		{
			case type2x3:
				return R.drawable.viewlayout2x3;			
			case type2x2:
				return R.drawable.viewlayout2x2;
			case type3x3:
				return R.drawable.viewlayout3x3;
			case type1x2:
				return R.drawable.viewlayout1x2;
			case type1large2x2:
				return R.drawable.viewlayout1large2x2;
			case type2large4x2:
				return R.drawable.viewlayout2large4x2;
			case type2x4:
				return R.drawable.viewlayout2x4;
			case type4x4:
				return R.drawable.viewlayout4x4;
			case type5x5:
				return R.drawable.viewlayout5x5;
			case type6x6:
				return R.drawable.viewlayout6x6;
			
			default:
				return 0;
		}
	}
	
	public static int lookUpLayoutOrdinalByLayoutType(LayoutTypes_t layoutType)
	{
		// Equals layoutType.ordinal() for a non-null type; null matches nothing and gives -1.
		for (int i = 0; i < LayoutTypes_t.values().length; i++)
		{
			if (LayoutTypes_t.values()[i] == layoutType)
			{
				return i;
			}
		}
		
		return -1;
	}
	
	public static LayoutTypes_t lookUpLayoutTypeByOrdinal(int layoutOrdinal)
	{
		// Out-of-range input such as -1 maps to unspecified instead of throwing.
		if (layoutOrdinal < 0 || layoutOrdinal >= LayoutTypes_t.values().length)
		{
			// Return an unspecified layout type.
			return LayoutTypes_t.unspecified;
		}
		
		return LayoutTypes_t.values()[layoutOrdinal];
	}
	
	// ----------------------------------------------------------------------------
	// Layout type.
	// ----------------------------------------------------------------------------
	public static LayoutType buildLayoutType(LayoutTypes_t layoutType)
	{
		LayoutType type = null;
		
		if (layoutType == null)
		{
			// Null.
			return null;
		}
		
		// The second and third LayoutType arguments repeat the createCells arguments in order, so
		// type2x3 passes 3 and 2 and gets 3 × 2 = 6 cells; the label is the enum name without its
		// type prefix.
		switch (layoutType)
		{
			case type1x1:
			{
				ArrayList<LayoutCell> cells = createCells(1, 1);
				type = new LayoutType(layoutType, 1, 1, "1x1", cells);
			}
			break;
			
			case type1x2:
			{
				ArrayList<LayoutCell> cells = createCells(2, 1);
				type = new LayoutType(layoutType, 2, 1, "1x2", cells);
			}
			break;
			
			case type2x2:
			{
				ArrayList<LayoutCell> cells = createCells(2, 2);
				type = new LayoutType(layoutType, 2, 2, "2x2", cells);
			}
			break;
			
			case type2x3:
			{
				ArrayList<LayoutCell> cells = createCells(3, 2);
				type = new LayoutType(layoutType, 3, 2, "2x3", cells);
			}
			break;
			
			case type2x4:
			{
				ArrayList<LayoutCell> cells = createCells(4, 2);
				type = new LayoutType(layoutType, 4, 2, "2x4", cells);			
			}
			break;
			
			case type3x3:
			{
				ArrayList<LayoutCell> cells = createCells(3, 3);
				type = new LayoutType(layoutType, 3, 3, "3x3", cells);
			}
			break;
			
			case type1large2x2:
			{
				// Five cells: one with size arguments 2,2 at 0,0 and four 1,1 cells at first
				// coordinates 2 and 3, second coordinates 0 and 1.
				ArrayList<LayoutCell> cells = new ArrayList<LayoutCell>();
				cells.add(new LayoutCell(2, 2, 0, 0));
				cells.add(new LayoutCell(1, 1, 2, 0));
				cells.add(new LayoutCell(1, 1, 2, 1));
				cells.add(new LayoutCell(1, 1, 3, 0));
				cells.add(new LayoutCell(1, 1, 3, 1));
				
				type = new LayoutType(layoutType, 4, 2, "1large2x2", cells);
			}
			break;
			
			case type2large4x2:
			{
				// Ten cells: two 2,2 cells at 0,0 and 0,2, then eight 1,1 cells at first
				// coordinates 2 and 3 across second coordinates 0 to 3.
				ArrayList<LayoutCell> cells = new ArrayList<LayoutCell>();
				cells.add(new LayoutCell(2, 2, 0, 0));
				cells.add(new LayoutCell(2, 2, 0, 2));
				cells.add(new LayoutCell(1, 1, 2, 0));
				cells.add(new LayoutCell(1, 1, 2, 1));
				cells.add(new LayoutCell(1, 1, 2, 2));
				cells.add(new LayoutCell(1, 1, 2, 3));
				cells.add(new LayoutCell(1, 1, 3, 0));
				cells.add(new LayoutCell(1, 1, 3, 1));
				cells.add(new LayoutCell(1, 1, 3, 2));
				cells.add(new LayoutCell(1, 1, 3, 3));

				type = new LayoutType(layoutType, 4, 4, "2large4x2", cells);
			}
			break;
			
			case type4x4:
			{
				ArrayList<LayoutCell> cells = createCells(4, 4);
				type = new LayoutType(layoutType, 4, 4, "4x4", cells);
			}
			break;
			
			case type5x5:
			{
				ArrayList<LayoutCell> cells = createCells(5, 5);
				type = new LayoutType(layoutType, 5, 5, "5x5", cells);
			}
			break;
			
			case type6x6:
			{
				ArrayList<LayoutCell> cells = createCells(6, 6);
				type = new LayoutType(layoutType, 6, 6, "6x6", cells);
			}
			break;
			
			case custom:
			case unspecified:
			default:
				type = null;
				break;
		}

		return type;
	}
	
	public static LayoutTypes_t defaultType()
	{
		return LayoutTypes_t.type2x3;
	}
	
	// ----------------------------------------------------------------------------
	// Helpers.
	// ----------------------------------------------------------------------------
	private static ArrayList<LayoutCell> createCells(int numCellsX, int numCellsY)
	{
		// Returns null if either count is 0. The outer loop runs numCellsX times and sets the
		// first coordinate, the inner numCellsY times for the second, so createCells(3, 2) yields
		// unit cells at 0,0 0,1 1,0 1,1 2,0 2,1.
		ArrayList<LayoutCell> cells = null;

		if (numCellsX != 0 && numCellsY != 0)
		{
			cells = new ArrayList<LayoutCell>();

			// Create cells.
			for (int y = 0; y < numCellsX; y++)
			{
				for (int x = 0; x < numCellsY; x++)
				{
					LayoutCell cell = new LayoutCell(1, 1, y, x);
					cells.add(cell);
				}
			}
		}

		return cells;
	}
}
