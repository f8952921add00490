package com.zenreria.adapter.csj;

/** 资源 ID 容器（空） */
public final class ResourceIds
{
	/**
	 * Private constructor: no instances, and the class declares no members.
	 */
	private ResourceIds()
	{
	}
}
