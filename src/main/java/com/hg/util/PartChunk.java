package com.hg.util;

/**
 * A named block of content that a package stores as a part of its own.
 */
public class PartChunk {
	private final String name;
	public byte[] data;

	public PartChunk(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	public String getName() {
		return name;
	}
}
