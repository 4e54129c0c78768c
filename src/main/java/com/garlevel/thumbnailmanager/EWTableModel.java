/*
 * Swing table model whose column types follow the values in its first row, whose first column is
 * editable only in three-column tables, and which can be emptied in one call.
 */
package com.garlevel.thumbnailmanager;

import javax.swing.table.DefaultTableModel;

public class EWTableModel extends DefaultTableModel{

	int colLength = 0;
	
	public EWTableModel(Object[] objname)
	{
		super(objname,0);
		colLength = objname.length;
	}

	public Class getColumnClass(int c)
	{
		// An empty table, or a null cell in row 0, falls back to the default column class.
		Object value = this.getRowCount() > 0 ? this.getValueAt(0, c) : null;
		return value == null ? super.getColumnClass(c) : value.getClass();
	}
	
	public boolean isCellEditable(int r, int c)
	{
		if(c == 0 && colLength == 3){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * <p>This method removes all the rows from the table model.
	 */
	public void removeAllRows()
	{
		// Removes rows from the last one backwards until the count reaches zero.
		while(this.getRowCount()>0)
			this.removeRow((this.getRowCount()-1));
	}

}
