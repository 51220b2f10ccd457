/*
 * Holds the preview's shared colours, fixed link targets and drawing helpers. defaults copies the
 * colours into Swing's UIManager, art loads and caches the bundled artwork, and the login
 * renderers combine that art, cover scaling, a darkening gradient, the wordmark and link buttons
 * into a new image. The layout is drawn in a fixed 765-pixel-wide frame that renderLogin shifts to
 * centre on the requested canvas.
 */
package net.vellabex.preview;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class PreviewTheme {
    public static final Color BACKGROUND = new Color(0x0B0B0D);
    public static final Color PANEL = new Color(0x171619);
    public static final Color CARD = new Color(0x201E20);
    public static final Color BORDER = new Color(0x393337);
    public static final Color GOLD = new Color(0xD0AA67);
    public static final Color TEXT = new Color(0xF0EDE7);
    public static final Color MUTED = new Color(0xB3ADA6);

    public static final URI WEBSITE = URI.create("https://preview-site.example/");
    public static final URI DISCORD = URI.create("https://discord.gg/INVITE_CODE");
    /**
     * Both resolve against WEBSITE, so they share its host and path.
     */
    public static final URI REGISTRATION = WEBSITE.resolve("register/");
    public static final URI PASSWORD_RECOVERY = WEBSITE.resolve("forgot-password/");

    /**
     * Cached after the first load; a failed load leaves it null, so the next call tries again.
     */
    private static BufferedImage art;

    private PreviewTheme() {
    }

    /**
     * A missing resource or read failure becomes IllegalStateException, so callers handle no
     * checked exception.
     */
    public static BufferedImage art() {
        if (art == null) {
            try (var input = PreviewTheme.class.getResourceAsStream("/ember.png")) {
                if (input == null) {
                    throw new IOException("Missing Ember artwork");
                }
                art = ImageIO.read(input);
            } catch (IOException exception) {
                throw new IllegalStateException("Preview artwork could not be loaded", exception);
            }
        }
        return art;
    }

    /**
     * Only components that read these keys after this call pick up the colours.
     */
    public static void defaults() {
        Object[][] values = {
                {"Panel.background", PANEL},
                {"Viewport.background", PANEL},
                {"ScrollPane.background", PANEL},
                {"TabbedPane.background", PANEL},
                {"Button.background", CARD},
                {"Button.foreground", TEXT},
                {"TextField.background", BACKGROUND},
                {"TextField.foreground", TEXT},
                {"PasswordField.background", BACKGROUND},
                {"PasswordField.foreground", TEXT},
                {"ComboBox.background", CARD},
                {"ComboBox.foreground", TEXT},
                {"List.background", PANEL},
                {"List.foreground", TEXT},
                {"List.selectionBackground", new Color(0x4B3C28)},
                {"Tree.background", PANEL},
                {"Tree.foreground", TEXT},
                {"Label.foreground", TEXT},
                {"CheckBox.foreground", TEXT},
                {"Component.focusColor", GOLD},
                {"Component.accentColor", GOLD},
                {"TabbedPane.underlineColor", GOLD},
                {"ProgressBar.foreground", GOLD},
                {"TitlePane.background", BACKGROUND},
                {"TitlePane.foreground", TEXT},
                {"TitlePane.inactiveBackground", PANEL},
                {"TitlePane.inactiveForeground", MUTED}
        };
        for (Object[] value : values) {
            UIManager.put(value[0], value[1]);
        }
    }

    public static void openLink(URI target) {
        // Only the four known targets are accepted; any other URI throws before a thread starts.
        if (!WEBSITE.equals(target) && !DISCORD.equals(target)
                && !REGISTRATION.equals(target) && !PASSWORD_RECOVERY.equals(target)) {
            throw new IllegalArgumentException("Unknown VellaBex link");
        }
        // Browse on a daemon thread; if that fails, show the link for manual opening.
        Thread opener = new Thread(() -> {
            try {
                if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    throw new IOException("No default browser");
                }
                Desktop.getDesktop().browse(target);
            } catch (Exception ignored) {
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
                        "Open this link in your browser:\n" + target,
                        "VellaBex", JOptionPane.INFORMATION_MESSAGE));
            }
        }, "vellabex-preview-link");
        // As a daemon the opener never keeps the JVM alive; its fallback dialog is posted to the
        // Swing event thread.
        opener.setDaemon(true);
        opener.start();
    }

    public static void drawCover(Graphics2D graphics, BufferedImage source, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // The larger ratio makes the image cover the whole area, cropping overflow equally on both
        // sides. A 1000x400 source in 765x600 scales by 1.5 to 1500x600 and is drawn at x -367.
        double scale = Math.max((double) width / source.getWidth(), (double) height / source.getHeight());
        int imageWidth = (int) Math.ceil(source.getWidth() * scale);
        int imageHeight = (int) Math.ceil(source.getHeight() * scale);
        graphics.drawImage(source, (width - imageWidth) / 2, (height - imageHeight) / 2, imageWidth, imageHeight, null);
    }

    public static BufferedImage loginBackground() {
        // Width and art width are equal here, so the art is not shifted.
        return renderLogin(765, 503, 765, false);
    }

    // The art is rendered at least 766 pixels wide and centred horizontally.
    public static BufferedImage loginBackground(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid login canvas");
        }
        return renderLogin(width, height, Math.max(766, width), false);
    }

    public static BufferedImage releaseLoginBackground(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid login canvas");
        }
        return renderLogin(width, height, Math.max(766, width), true);
    }

    /**
     * The canvas is artWidth wide; the first translation centres the width-wide art inside it and
     * the second centres the 765-wide layout. For width 700 and art width 766 they are 33 and -32,
     * so the layout starts one pixel in.
     */
    private static BufferedImage renderLogin(int width, int height, int artWidth, boolean server) {
        BufferedImage result = new BufferedImage(artWidth, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        quality(g);
        g.translate(-((width - artWidth) / 2), 0);
        drawCover(g, art(), width, height);
        // Darkening grows from left to right, reaching full strength at 500/765 of the width and
        // holding past it.
        g.setPaint(new GradientPaint(0, 0, new Color(11, 11, 13, 55), width * 500f / 765f, 0, new Color(11, 11, 13, 180)));
        g.fillRect(0, 0, width, height);

        g.translate((width - 765) / 2, 0);
        // Coordinates from here assume the 765-wide frame, with 382 as its centre.
        wordmark(g, 382, 94, 58);
        g.setColor(GOLD);
        g.drawLine(302, 119, 365, 119);
        g.drawLine(399, 119, 462, 119);
        // Small diamond between the two gold rules under the wordmark.
        g.fillPolygon(new int[]{382, 386, 382, 378}, new int[]{115, 119, 123, 119}, 4);
        drawLink(g, LoginLinks.WEBSITE, "Website");
        drawLink(g, LoginLinks.DISCORD, "Discord");
        // The server variant draws a third button where the other prints a caption.
        if (server) {
            drawLink(g, new Rectangle(5, 448, 120, 27), "Main Server");
        } else {
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
            g.setColor(MUTED);
            center(g, "WORLD 302  /  VELLABEX", 382, 459);
        }
        g.dispose();
        return result;
    }

    private static void drawLink(Graphics2D g, Rectangle bounds, String label) {
        g.setColor(CARD);
        g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 6, 6);
        g.setColor(new Color(0x65513A));
        // The outline is one pixel smaller so its stroke stays inside the bounds.
        g.drawRoundRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, 6, 6);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        g.setColor(TEXT);
        center(g, label, bounds.x + bounds.width / 2, bounds.y + 18);
    }

    /**
     * Centres the whole word by its measured width, then draws the first two letters in gold and
     * advances by their width before drawing the rest.
     */
    public static void wordmark(Graphics2D g, int center, int baseline, int size) {
        g.setFont(new Font(Font.SERIF, Font.PLAIN, size));
        int width = g.getFontMetrics().stringWidth("VellaBex");
        int x = center - width / 2;
        g.setColor(GOLD);
        g.drawString("Ve", x, baseline);
        x += g.getFontMetrics().stringWidth("Ve");
        g.setColor(TEXT);
        g.drawString("llaBex", x, baseline);
    }

    public static void center(Graphics2D g, String text, int center, int baseline) {
        g.drawString(text, center - g.getFontMetrics().stringWidth(text) / 2, baseline);
    }

    public static void quality(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Bicubic interpolation smooths the scaled image drawn by drawCover.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }
}
