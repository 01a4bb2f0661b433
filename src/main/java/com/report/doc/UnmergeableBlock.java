package com.report.doc;

/**
 * A text run that the grid writers never join with its neighbours, such as a list label.
 */
public class UnmergeableBlock extends Block {
	public UnmergeableBlock(Block style, String text) {
		super(style, text);
	}
}
