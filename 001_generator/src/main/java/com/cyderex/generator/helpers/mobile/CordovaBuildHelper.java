/*
 * Finds the icon and splash screen images a Cordova build uses for one platform and wraps each one
 * in an info object. getBuildIcons and getBuildSplashScreens call retrieveImageInfos. It searches
 * an "Icons" or "Screens" folder under wr.getProjectDir() first, then the "DefaultImages" resource
 * folder, and stops at the first folder that yields any image. Each spec enum constant names a
 * platform, a file name and either a density or a pixel size. When a required spec's file is
 * absent, it is generated by resizing the last file found into a temporary PNG.
 */
package com.cyderex.generator.helpers.mobile;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.generator.helpers.AbstractHelper;
import com.cyderex.model.query.cache.Cache;
import com.cyderex.model.query.mobile.MobileExplorer;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * Helper for the Cordova application build resources.
 */
public final class CordovaBuildHelper
			extends AbstractHelper<MobileExplorer, MobileHelpersBean> {
	
	/**
	 * Read-only description of one icon. The file is either one found on disk or a generated
	 * temporary PNG, and the name and density or size are copied from its IconSpec.
	 */
	public static final class IconInfo {
		private final File file;
		private final String fileName;
		private final String flatFileName;
		@Nullable private final String density;
		@Nullable private final Integer width;
		@Nullable private final Integer height;
		private IconInfo(File file, IconSpec spec) {
			this.file = file;
			// Both names come from the spec file name and fall back to "default.png" only when
			// that is null, so getFileName and getFlatFileName return the same string.
			this.fileName = MoreObjects.firstNonNull(spec.fileName, "default.png");
			this.flatFileName = MoreObjects.firstNonNull(spec.fileName, "default.png");
			// Density constructors leave width and height null, and size constructors leave
			// density null, so each info carries exactly one of the two.
			this.density = spec.density;
			this.width = spec.width;
			this.height = spec.height;
		}
		
		public File getFile() {
			return file;
		}
		public String getFileName() {
			return fileName;
		}
		public String getFlatFileName() {
			return flatFileName;
		}
		@Nullable  public String getDensity() {
			return density;
		}
		@Nullable public Integer getWidth() {
			return width;
		}
		@Nullable public Integer getHeight() {
			return height;
		}
	}
	
	/**
	 * Same shape as IconInfo, built from a SplashScreenSpec.
	 */
	public static final class SplashScreenInfo {
		private final File file;
		private final String fileName;
		private final String flatFileName;
		@Nullable private final String density;
		@Nullable private final Integer width;
		@Nullable private final Integer height;
		private SplashScreenInfo(File file, SplashScreenSpec spec) {
			this.file = file;
			this.fileName = MoreObjects.firstNonNull(spec.fileName, "default.png");
			this.flatFileName = MoreObjects.firstNonNull(spec.fileName, "default.png");
			this.density = spec.density;
			this.width = spec.width;
			this.height = spec.height;
		}
		
		public File getFile() {
			return file;
		}
		public String getFileName() {
			return fileName;
		}
		public String getFlatFileName() {
			return flatFileName;
		}
		@Nullable public String getDensity() {
			return density;
		}
		@Nullable public Integer getWidth() {
			return width;
		}
		@Nullable public Integer getHeight() {
			return height;
		}
	}

	CordovaBuildHelper(MobileHelpersBean helpers) {
		super(helpers);
	}
	
	/**
	 * Returns "default.png" whatever platform name is passed.
	 */
	@MixinMethod
	public String getDefaultIconFileName(String platformName) {
		return "default.png";
	}
	
	@MixinMethod
	public List<IconInfo> getBuildIcons(String platformName) {
		// A null platform name fails here with NullPointerException before the cache is reached.
		Preconditions.checkNotNull(platformName);
		// The initializer scans the folders with every IconSpec constant; whether it runs on a
		// given call is decided by cache.get.
		return cache.get(platformName, new Cache.Initializer1<String, List<IconInfo>>() {
			@Override
			public List<IconInfo> init(String platformName) {
					return retrieveImageInfos(IconSpec.values(), "Icons", platformName);
			}
		});
	}
	
	@MixinMethod
	public List<SplashScreenInfo> getBuildSplashScreens(String platformName) {
		Preconditions.checkNotNull(platformName);
		return cache.get(platformName, new Cache.Initializer1<String, List<SplashScreenInfo>>() {
			@Override
			public List<SplashScreenInfo> init(String platformName) {
					return retrieveImageInfos(SplashScreenSpec.values(), "Screens", platformName);
			}
		});
	}

	
	/**
	 * Project images take precedence over the defaults for the whole folder, not per file. If the
	 * project's Icons/ios holds even one matching file, that list is returned and no default icon
	 * is used. A project folder with no matching file falls through to the defaults.
	 */
	private <I, S extends ImageSpec<I>> List<I> retrieveImageInfos(S[] specs, String baseDirName, String platformName) {
		File baseDir = new File(wr.getProjectDir(), baseDirName);
		if (baseDir.isDirectory()) {
			List<I> infos = retrieveImageInfos(specs, baseDir, platformName);
			if (!infos.isEmpty()) {
				return infos;
			}
			
		}
		baseDir = wr.locateResourceFile("DefaultImages/" + baseDirName); 
		if (baseDir.isDirectory()) {
			List<I> infos = retrieveImageInfos(specs, baseDir, platformName);
			if (!infos.isEmpty()) {
				return infos;
			}
			
		}
		// Neither folder produced an image, so callers get an empty immutable list rather than
		// null.
		return ImmutableList.of();
	}
	
	/**
	 * Scans baseDir/platformName/fileName for each spec of the platform in enum declaration order.
	 * Found files become infos at once. Required specs without a file are generated afterwards
	 * from the last file found, so generated entries follow the found ones. Example: an android
	 * folder holding only mdpi.png yields mdpi.png, then ANDROID_DEFAULT at 192x192 generated from
	 * it.
	 */
	private <I, S extends ImageSpec<I>> List<I> retrieveImageInfos(S[] specs, File baseDir, String platformName) {
		ImmutableList.Builder<I> result = ImmutableList.builder();
		List<S> mandatorySpecs = Lists.newArrayListWithExpectedSize(1);
		// Stays null when no file matched; then nothing is generated and the empty result lets the
		// caller try the next folder.
		File lastImageFile = null;
		for (S spec : specs) {
			// Platform names must match the enum strings exactly: "android", "ios" or "windows".
			if (spec.getPlatformName().equals(platformName)) {
				if (spec.getFileName() == null) {
					mandatorySpecs.add(spec);
				} else {
					final File imageFile = new File(baseDir, platformName + "/" + spec.getFileName());
					if (imageFile.isFile()) {
						result.add(spec.createInfo(imageFile));
						lastImageFile = imageFile;
					} else if (spec.isRequired()) {
						mandatorySpecs.add(spec);
					}
				}
			}
		}
		// missing required images are generated from the last image found
		if (lastImageFile != null) {
			for (S spec: mandatorySpecs) {
				// Every missing size comes from the same source file. If adaptFromFile fails, it
				// returns that source file, so the info points at the unresized image.
				result.add(spec.createInfo(spec.adaptFromFile(lastImageFile)));
			}
		}
		return result.build();
	}
	
	private interface ImageSpec<I> {
		String getPlatformName();
		String getFileName();
		boolean isRequired();
		Integer getWidth();
		Integer getHeight();
		File adaptFromFile(File image);
		I createInfo(File file);
	}

	private enum IconSpec implements ImageSpec<IconInfo> {
		/**
		 * The only required Android icon, so it alone is generated when a project supplies just
		 * density files.
		 */
		ANDROID_DEFAULT("android", "icon.png", true, 192, 192),
		ANDROID_LOW("android", "ldpi.png", false, "ldpi"),
		ANDROID_MEDIUM("android", "mdpi.png", false, "mdpi"),
		ANDROID_HIGH("android", "hdpi.png", false, "hdpi"),
		ANDROID_X_HIGH("android", "xhdpi.png", false, "xhdpi"),
		ANDROID_XX_HIGH("android", "xxhdpi.png", false, "xxhdpi"),
		
		/**
		 * Every iOS icon is required, so one iOS icon in the folder is enough to generate all
		 * other listed sizes.
		 */
		IOS_NORMAL("ios", "icon.png", true, 57, 57),
		IOS_NORMAL_2X("ios", "icon@2x.png", true, 114, 114),
		
		IOS_SMALL("ios", "icon-small.png", true, 29, 29),
		IOS_SMALL_2X("ios", "icon-small@2x.png", true, 58, 58),
		
		IOS_40("ios", "icon-40.png", true, 40, 40),
		IOS_40_2X("ios", "icon-40@2x.png", true, 80, 80),
		
		IOS_50("ios", "icon-50.png", true, 50, 50),
		IOS_50_2X("ios", "icon-50@2x.png", true, 100, 100),
		
		IOS_60("ios", "icon-60.png", true, 60, 60),
		IOS_60_2X("ios", "icon-60@2x.png", true, 120, 120),
		IOS_60_3X("ios", "icon-60@3x.png", true, 180, 180),
		
		IOS_72("ios", "icon-72.png", true, 72, 72),
		IOS_72_2X("ios", "icon-72@2x.png", true, 144, 144),
		
		IOS_76("ios", "icon-76.png", true, 76, 76),
		IOS_76_2X("ios", "icon-76@2x.png", true, 152, 152),
		
		IOS_83_5_2X("ios", "icon-83.5@2x.png", true, 167, 167),
		
		IOS_1024("ios", "icon-1024.png", true, 1024, 1024),
		
		WINDOWS_16("windows", "logo-16.png", true, 16, 16);
		
		final String platformName;
		final String fileName;
		final boolean required;
		@Nullable final String density;
		@Nullable final Integer width;
		@Nullable final Integer height;
		/**
		 * Every constant built with a density is optional and never reaches adaptFromFile. That
		 * method unboxes width and height to int and would throw NullPointerException on these
		 * nulls.
		 */
		private IconSpec(String platformName, String fileName, boolean required, String density) {
			this.platformName = Preconditions.checkNotNull(platformName);
			this.fileName = Preconditions.checkNotNull(fileName);
			this.required = required;
			this.density = Preconditions.checkNotNull(density);
			this.width = null;
			this.height = null;
		}

		private IconSpec(String platformName, String fileName, boolean required, int width, int height) {
			this.platformName = Preconditions.checkNotNull(platformName);
			this.fileName = Preconditions.checkNotNull(fileName);
			this.required = required;
			this.density = null;
			this.width = width;
			this.height = height;
		}

		@Override
		public String getPlatformName() {
			return platformName;
		}
		
		@Override
		@Nullable 
		public String getFileName() {
			return fileName;
		}

		@Override
		public boolean isRequired() {
			return required;
		}
		
		@Override
		@Nullable
		public Integer getWidth() {
			return width;
		}
		
		@Override
		@Nullable
		public Integer getHeight() {
			return height;
		}
		
		/**
		 * Scales the image to this spec's width and height and writes it to a new temporary PNG,
		 * returning that file.
		 */
		@Override
		public File adaptFromFile(File file) {
			try {
				final BufferedImage img = ImageIO.read(file);
				// The source is copied into 4-byte ABGR and stretched to a 192x192 square whatever
				// its aspect ratio. The target is then drawn from that square, e.g. 192x192 down
				// to 57x57 for IOS_NORMAL.
				final BufferedImage originalImage = resizeImage(get32BitBufferedImage(img), 192, 192, BufferedImage.TYPE_4BYTE_ABGR);
				final File resizedImagefile = File.createTempFile("tmpResizedImage", ".png");
				ImageIO.write(resizeImage(originalImage, getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR), "png", resizedImagefile);
				return resizedImagefile;
			} catch (IOException e) {
				e.printStackTrace();
				return file;
			}
		}
		
		@Override
		public IconInfo createInfo(File file) {
			return new IconInfo(file, this);
		}
	}

	/**
	 * All Android splash screens are optional density entries. The iOS universal entries are the
	 * only required ones, so only they are generated when missing.
	 */
	private enum SplashScreenSpec implements ImageSpec<SplashScreenInfo> {
		ANDROID_LOW_LAND("android", "screen-ldpi-landscape.png", false, "land-ldpi"),
		ANDROID_LOW_PORT("android", "screen-ldpi-portrait.png", false, "port-ldpi"),
		ANDROID_MEDIUM_LAND("android", "screen-mdpi-landscape.png", false, "land-mdpi"),
		ANDROID_MEDIUM_PORT("android", "screen-mdpi-portrait.png", false, "port-mdpi"),
		ANDROID_HIGH_LAND("android", "screen-hdpi-landscape.png", false, "land-hdpi"),
		ANDROID_HIGH_PORT("android", "screen-hdpi-portrait.png", false, "port-hdpi"),
		ANDROID_X_HIGH_LAND("android", "screen-xhdpi-landscape.png", false, "land-xhdpi"),
		ANDROID_X_HIGH_PORT("android", "screen-xhdpi-portrait.png", false, "port-xhdpi"),
		ANDROID_XX_HIGH_LAND("android", "screen-xxhdpi-landscape.png", false, "land-xxhdpi"),
		ANDROID_XX_HIGH_PORT("android", "screen-xxhdpi-portrait.png", false, "port-xxhdpi"),
		ANDROID_XXX_HIGH_LAND("android", "screen-xxxhdpi-landscape.png", false, "land-xxxhdpi"),
		ANDROID_XXX_HIGH_PORT("android", "screen-xxxhdpi-portrait.png", false, "port-xxxhdpi"),
		
		IOS_IPHONE_2X_ANY_ANY("ios", "Default@2x~iphone~anyany.png", false, 1334, 1334),
		IOS_IPHONE_2X_COMPACT_ANY("ios", "Default@2x~iphone~comany.png", false, 750, 1334),
		IOS_IPHONE_2X_ANY_COMPACT("ios", "Default@2x~iphone~anycom.png", false, 1334, 750),
		IOS_IPHONE_2X_COMPACT_COMPACT("ios", "Default@2x~iphone~comcom.png", false, 1334, 750),
		IOS_IPHONE_3X_ANY_ANY("ios", "Default@3x~iphone~anyany.png", false, 2208, 2208),
		IOS_IPHONE_3X_ANY_COMPACT("ios", "Default@3x~iphone~anycom.png", false, 2208, 1242),
		IOS_IPHONE_3X_COMPACT_ANY("ios", "Default@3x~iphone~comany.png", false, 1242, 2208),
		IOS_IPHONE_3X_COMPACT_COMPACT("ios", "Default@3x~iphone~comcom.png", false, 2208, 1242),
		
		IOS_IPAD_2X_ANY_ANY("ios", "Default@2x~ipad~anyany.png", false, 2732, 2732),
		IOS_IPAD_2X_COMPACT_ANY("ios", "Default@2x~ipad~comany.png", false, 1278, 2732),
		IOS_IPAD_2X_ANY_COMPACT("ios", "Default@2x~ipad~anycom.png", false, 2732, 1278),
		IOS_IPAD_2X_COMPACT_COMPACT("ios", "Default@2x~ipad~comcom.png", false, 1278, 1278),
		
		IOS_UNIVERSAL_2X_ANY_ANY("ios", "Default@2x~universal~anyany.png", true, 2732, 2732),
		IOS_UNIVERSAL_2X_COMPACT_COMPACT("ios", "Default@2x~universal~comcom.png", true, 1334, 750),
		IOS_UNIVERSAL_2X_COMPACT_ANY("ios", "Default@2x~universal~comany.png", true, 1278, 2732),
		IOS_UNIVERSAL_2X_ANY_COMPACT("ios", "Default@2x~universal~anycom.png", true, 2732, 1278),
		IOS_UNIVERSAL_3X_ANY_ANY("ios", "Default@3x~universal~anyany.png", true, 2208, 2208),
		IOS_UNIVERSAL_3X_ANY_COMPACT("ios", "Default@3x~universal~anycom.png", true, 2208, 1242),
		IOS_UNIVERSAL_3X_COMPACT_ANY("ios", "Default@3x~universal~comany.png", true, 1242, 2208),
		IOS_UNIVERSAL_3X_COMPACT_COMPACT("ios", "Default@3x~universal~comcom.png", true, 1242, 750);
		
		final String platformName;
		final String fileName;
		final boolean required;
		@Nullable final String density;
		@Nullable final Integer width;
		@Nullable final Integer height;
		private SplashScreenSpec(String platformName, String fileName, boolean required, String density) {
			this.platformName = Preconditions.checkNotNull(platformName);
			this.fileName = Preconditions.checkNotNull(fileName);
			this.required = required;
			this.density = Preconditions.checkNotNull(density);
			this.width = null;
			this.height = null;
		}
		
		private SplashScreenSpec(String platformName, String fileName, boolean required, int width, int height) {
			this.platformName = Preconditions.checkNotNull(platformName);
			this.fileName = Preconditions.checkNotNull(fileName);
			this.required = required;
			this.density = null;
			this.width = width;
			this.height = height;
		}
		
		@Override
		public String getPlatformName() {
			return platformName;
		}

		@Override
		public String getFileName() {
			return fileName;
		}

		@Override
		public boolean isRequired() {
			return required;
		}
		
		@Override
		@Nullable
		public Integer getWidth() {
			return width;
		}
		
		@Override
		@Nullable
		public Integer getHeight() {
			return height;
		}
		
		@Override
		public File adaptFromFile(File file) {
			try {
				final BufferedImage img = ImageIO.read(file);
				// Here the intermediate square is 2208x2208. Non-square targets are stretched from
				// it, e.g. to 1242x2208 for IOS_UNIVERSAL_3X_COMPACT_ANY.
				final BufferedImage originalImage = resizeImage(get32BitBufferedImage(img), 2208, 2208, BufferedImage.TYPE_4BYTE_ABGR);
				final File resizedImagefile = File.createTempFile("tmpResizedImage", ".png");
				ImageIO.write(resizeImage(originalImage, getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR), "png", resizedImagefile);
				return resizedImagefile;
			} catch (IOException e) {
				e.printStackTrace();
				return file;
			}
		}

		@Override
		public SplashScreenInfo createInfo(File file) {
			return new SplashScreenInfo(file, this);
		}
	}

	
	/**
	 * Draws image scaled to exactly width by height into a new image of type colorDepth, ignoring
	 * the source aspect ratio. Width and height must be positive, or the BufferedImage constructor
	 * throws IllegalArgumentException.
	 */
	protected static BufferedImage resizeImage(final Image image, int width, int height, int colorDepth) {
		final BufferedImage bufferedImage = new BufferedImage(width, height, colorDepth);
		final Graphics2D graphics2D = bufferedImage.createGraphics();
		// Src makes the drawn pixels, alpha included, replace the destination instead of blending
		// with it.
		graphics2D.setComposite(AlphaComposite.Src);
		graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics2D.drawImage(image, 0, 0, width, height, null);
		graphics2D.dispose();
		return bufferedImage;
	}
	
	/**
	 * Returns a same-sized TYPE_4BYTE_ABGR copy, so resizing always starts from one pixel layout
	 * with alpha, whatever format ImageIO.read produced.
	 */
	protected static BufferedImage get32BitBufferedImage(BufferedImage image) {
		BufferedImage newBufferedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = newBufferedImage.createGraphics();
		g.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
		return newBufferedImage;
	}
}
