package app.curve.segment;

/**
 *  Simple structure to transport search state flags.
 */
final class SearchFlags
	{

		/**
		 *  Mode flag
		 */
		static final int MODE_LEFT = 0x01;
		

		/**
		 *  Mode flag
		 */
		static final int MODE_RIGHT = 0x02;
		

		/**
		 *  Current rank
		 */
		int rank;

	}
