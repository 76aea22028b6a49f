/*
 * Stores an element at currentSize, growing the array first when it is full, and returns the array
 * the caller must keep using.
 */
package res.xml;

import java.lang.reflect.Array;

/**
 * Appends to an array that grows as needed (the support library's GrowingArrayUtils is not
 * public): the value goes at currentSize, and a full array is copied into one twice as large.
 */
final class MessageHandler
{
	static int[] appendInt(int[] array, int currentSize, int element)
	{
		// currentSize must not exceed array.length; growth happens only when the slot at
		// currentSize is past the end.
		if (currentSize + 1 > array.length)
		{
			int[] newArray = new int[growSize(currentSize)];
			System.arraycopy(array, 0, newArray, 0, currentSize);
			array = newArray;
		}
		array[currentSize] = element;
		return array;
	}

	@SuppressWarnings("unchecked")
	static <T> T[] appendArray(T[] array, int currentSize, T element)
	{
		if (currentSize + 1 > array.length)
		{
			// The new array gets the old one's runtime component type, so a String[] stays a
			// String[].
			T[] newArray = (T[]) Array.newInstance(array.getClass().getComponentType(), growSize(currentSize));
			System.arraycopy(array, 0, newArray, 0, currentSize);
			array = newArray;
		}
		array[currentSize] = element;
		return array;
	}

	private static int growSize(int currentSize)
	{
		// Sizes up to 4 jump to 8, and larger ones double; 10 gives 20.
		return currentSize <= 4 ? 8 : currentSize * 2;
	}
}
