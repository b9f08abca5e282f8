public class AssetLoader
{
	/**
	 * Returns firstArray unchanged when secondArray is null, so a missing second part yields the
	 * first part alone.
	 */
	public static byte[] combine (byte[] firstArray, byte[] secondArray)
	{
		// Merges two byte arrays into one
		if (secondArray == null)
			return firstArray;
		else
			return ByteMerger.merge(firstArray, secondArray);
	}

	/**
	 * Only descriptors with bits 24-28 equal to 6 and bits 16-23 zero are merged, from
	 * indexTable[idx] and indexTable[idx + 2].
	 */
	public static byte[] loadResource (int assetDescriptor)
	{
		// If calling for a combined asset, use the appropriate procedure
		if ((assetDescriptor & 0x1f000000) == 0x06000000)
		{
			int targetIdx = assetDescriptor & 0x7fff;

			if ( (assetDescriptor & 0xff0000) == 0)
				return loadCombined(ResourceLoader.indexTable[targetIdx], ResourceLoader.indexTable[targetIdx + 2]);
		}

		return ResourceLoader.loadBytes(assetDescriptor);
	}

	public static byte[] loadCombined (int assetId, int lcidAssetId)
	{
		// The first part goes back through loadResource, so it may itself be a combined asset.
		return combine( loadResource(assetId), ResourceLoader.loadBytes(lcidAssetId) );
	}

}
