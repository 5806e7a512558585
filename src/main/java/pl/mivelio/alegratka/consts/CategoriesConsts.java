/*
 * Fixed ids of three main categories, kept as int constants.
 */
package pl.mivelio.alegratka.consts;

/**
 * Main category ids (assets/categories.txt)
 */
public class CategoriesConsts {

	public static final int MOTO = 8447;
	public static final int REAL_ESTATE = 8433;
	public static final int WORK = 8557;
}
