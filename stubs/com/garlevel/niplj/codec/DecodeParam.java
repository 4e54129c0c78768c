/* Stands in for the maker's imaging library (com.garlevel.niplj): the settings of one decode. */
package com.garlevel.niplj.codec;

public class DecodeParam
{
	/** The page to decode, from 1. */
	public int m_iPage;
	/** Kept as given (callers give 0); the stand-in always decodes at full size. */
	public int m_iOption;

	public DecodeParam(int iPage, int iOption)
	{
		m_iPage = iPage;
		m_iOption = iOption;
	}
}
