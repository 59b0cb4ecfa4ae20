package com.welneria.framework.gui;

import java.net.URL;

import javax.swing.Icon;

/**
 * Hub for {@link ThemedSvgIcon} and {@link ActionIcon} definitions.
 */
public class Icons {
	/**
	 * Must stay the first static field. Static fields initialize in declaration order, and every
	 * load call below uses svgLoader, so moving it down breaks class initialization.
	 */
	private static IconLoader svgLoader = new IconLoader("com/welneria/framework/gui/svg/");

	private static final ResourceIcon.ImageUrlResolver imageUrlResolver = new ResourceIcon.ImageUrlResolver() {
		@Override
		public URL getImageUrl(String name) {
			// The SVG folder wins. The images folder is tried only when the SVG folder has no
			// resource of that name.
			URL url = svgLoader.resourceUrl(name);
			// imageFolder is a compile-time constant, so it can be used here although it is
			// declared at the end. The relative path resolves against this class's package, so
			// "x.png" becomes com/welneria/framework/gui/images/x.png.
			return url != null ? url : Icons.class.getResource(imageFolder + "/" + name);
		}
	};

	public static final ActionIcon refreshIcon = loadSvgSource("refresh.svg");
	public static final ActionIcon addIcon = loadSvgSource("add.svg");
	/**
	 * Each asThemedIcon field is derived from the ActionIcon declared directly above it and must
	 * stay below it.
	 */
	public static final ThemedSvgIcon addIconSmall = addIcon.asThemedIcon();
	public static final ActionIcon removeIcon = loadSvgSource("remove.svg");
	public static final ThemedSvgIcon removeIconSmall = removeIcon.asThemedIcon();
	public static final ActionIcon upIcon = loadSvgSource("up.svg");
	public static final ThemedSvgIcon upIconSmall = upIcon.asThemedIcon();
	public static final ActionIcon downIcon = loadSvgSource("down.svg");
	public static final ThemedSvgIcon downIconSmall = downIcon.asThemedIcon();
	public static final ActionIcon topIcon = loadSvgSource("top.svg");
	public static final ThemedSvgIcon topIconSmall = topIcon.asThemedIcon();
	public static final ActionIcon bottomIcon = loadSvgSource("bottom.svg");
	public static final ThemedSvgIcon bottomIconSmall = bottomIcon.asThemedIcon();
	public static final ActionIcon editIcon = loadSvgSource("edit.svg");
	public static final ThemedSvgIcon editIconSmall = editIcon.asThemedIcon();
	public static final ActionIcon configureIcon = loadSvgSource("configure.svg");
	public static final ActionIcon duplicateIcon = loadSvgSource("duplicate.svg");
	public static final ThemedSvgIcon duplicateIconSmall = duplicateIcon.asThemedIcon();
	public static final ThemedSvgIcon editIconLarge = loadLargeIcon("edit_large.svg");
	public static final ActionIcon renameIcon = loadSvgSource("rename.svg");
	public static final ThemedSvgIcon renameIconLarge = loadLargeIcon("rename_large.svg");
	public static final ThemedSvgIcon passwordIconLarge = loadLargeIcon("password_large.svg");
	/**
	 * The help icon is loaded four times at different sizes, and each copy gets its own tint call.
	 */
	public static final ActionIcon helpIcon = loadSvgSource("help.svg").withColor(ComponentSetup.infoBlue);
	public static final ThemedSvgIcon helpIcon20 = loadIconOfSize("help.svg", 20).withColor(ComponentSetup.infoBlue);
	public static final ThemedSvgIcon helpIcon16 = loadIconOfSize("help.svg", 16).withColor(ComponentSetup.infoBlue);
	/**
	 * Size 14 goes through loadSmallIconOfSize, while 20 and 16 go through loadIconOfSize.
	 */
	public static final ThemedSvgIcon helpIcon14 = loadSmallIconOfSize("help.svg", 14).withColor(ComponentSetup.infoBlue);
	public static final ActionIcon searchIcon = loadSvgSource("search.svg");
	public static final ThemedSvgIcon searchIconSmall = searchIcon.asThemedIcon();
	public static final ActionIcon folderOpenIcon = loadSvgSource("folder_open.svg");
	/**
	 * Typed as Icon, so callers see only the Icon interface even though the value is a
	 * ThemedSvgIcon.
	 */
	public static final Icon folderOpenIconPlain = folderOpenIcon.asThemedIcon();
	public static final ActionIcon folderClosedIcon = loadSvgSource("folder_closed.svg");
	public static final ThemedSvgIcon folderClosedIconSmall = folderClosedIcon.asThemedIcon();
	public static final ThemedSvgIcon fileIcon = loadPlainIcon("file.svg");
	public static final ThemedSvgIcon wildcardIcon = loadPlainIcon("wildcard.svg");
	public static final ThemedSvgIcon bulletIcon = loadPlainIcon("bullet.svg");
	public static final ThemedSvgIcon menuIcon = loadMenuIcon("menu.svg");
	public static final ThemedSvgIcon enableIcon = loadPlainIcon("enable.svg");
	/**
	 * fixed size of 9
	 */
	public static final ThemedSvgIcon ellipsisIcon = loadSmallIconOfSize("ellipsis.svg", 9);
	public static final ActionIcon keyIcon = loadSvgSource("key.svg");
	public static final ThemedSvgIcon keyIconLarge = loadLargeIcon("key_large.svg");
	public static final ThemedSvgIcon calendarIconLarge = loadLargeIcon("calendar_large.svg");
	public static final ThemedSvgIcon expandIcon = loadPlainIcon("expand.svg");
	public static final ThemedSvgIcon collapseIcon = loadPlainIcon("collapse.svg");
	/**
	 * A separate load of file.svg rather than a reference to fileIcon.
	 */
	public static final ThemedSvgIcon fileIconSecond = loadPlainIcon("file.svg");
	public static final ActionIcon webIcon = loadSvgSource("web.svg");
	/**
	 * Loaded directly from web.svg instead of being derived from webIcon through asThemedIcon.
	 */
	public static final ThemedSvgIcon webIconSmall = loadPlainIcon("web.svg");
	public static final ThemedSvgIcon errorIcon = loadPlainIcon("error.svg").withColor(ComponentSetup.dangerRed);
	/**
	 * Reuses error.svg rather than a dedicated large file, and is sized by loadLargeIcon.
	 */
	public static final ThemedSvgIcon errorIconLarge = loadLargeIcon("error.svg").withColor(ComponentSetup.dangerRed);
	public static final ActionIcon historyIcon = loadSvgSource("history.svg");
	public static final ActionIcon zoomInIcon = loadSvgSource("zoom_in.svg");
	public static final ActionIcon zoomOutIcon = loadSvgSource("zoom_out.svg");
	public static final ThemedSvgIcon chooseOneIcon = loadPlainIcon("choose_one.svg");
	public static final ActionIcon backwardIcon = loadSvgSource("backward.svg");
	public static final ActionIcon forwardIcon = loadSvgSource("forward.svg");
	public static final ActionIcon rootSetIcon = loadSvgSource("root_set.svg");
	public static final ActionIcon rootResetIcon = loadSvgSource("root_reset.svg");
	public static final ActionIcon rootPreviousIcon = loadSvgSource("root_previous.svg");
	public static final ActionIcon colorizeIcon = loadSvgSource("colorize.svg");
	public static final ActionIcon homeIcon = loadSvgSource("home.svg");
	public static final ActionIcon mailIcon = loadSvgSource("mail.svg");
	public static final ActionIcon terminalIcon = loadSvgSource("terminal.svg");
	private static final String imageFolder = "images";

	///// Below this point are methods to load thing not predefined /////

	public static ThemedSvgIcon loadIcon(String svg) {
		return svgLoader.loadOriginal(svg);
	}

	public static ThemedSvgIcon loadIconOfSize(String svg, int size) {
		return svgLoader.loadSquare(svg, size);
	}

	public static ThemedSvgIcon loadIconOfSizeAndWidth(String svg, int size, int width) {
		return svgLoader.loadSized(svg, size, width);
	}

	public static ThemedSvgIcon loadSmallIconOfSize(String svg, int size) {
		return svgLoader.loadIcon(svg, size);
	}

	/**
	 * Loads a plain {@code ThemedSvgIcon}.
	 *
	 * @param svg icon resource to be loaded
	 * @return new icon
	 */
	public static ThemedSvgIcon loadPlainIcon(String svg) {
		return svgLoader.loadSmall(svg);
	}

	/**
	 * Loads a {@code ThemedSvgIcon} for menus.
	 *
	 * @param svg icon resource to be loaded
	 * @return new icon
	 */
	public static ThemedSvgIcon loadMenuIcon(String svg) {
		return svgLoader.loadMedium(svg);
	}

	/**
	 * Loads a large {@code ThemedSvgIcon}.
	 *
	 * @param svg icon resource to be loaded
	 * @return new large icon
	 */
	public static ThemedSvgIcon loadLargeIcon(String svg) {
		return svgLoader.loadLarge(svg);
	}

	/**
	 * Loads an SVG as an {@link ActionIcon}.
	 *
	 * @param svg icon resource to be loaded
	 * @return new action icon
	 */
	public static ActionIcon loadSvgSource(String svg) {
		return svgLoader.loadIconSet(svg);
	}

	/**
	 * Resolves an image name to a URL, looking in the SVG folder first and then in the
	 * images folder next to this class.
	 *
	 * @param resolvedName name of the resource to be retrieved from jar
	 * @return resolved URL instance or null if no resource resolved by that name
	 */
	public static URL getImageUrl2(String resolvedName) {
		// Returns null when neither folder holds the name.
		return imageUrlResolver.getImageUrl(resolvedName);
	}
}
