package com.d4d.anelbee.interfaces;

/**
 * Single callback that receives the int position of the item whose delete was pressed.
 */
public interface UnsyncDeleteListener
{
	public void onDeleteInspectionPressed(int position);
}
