/*
 * Renders a certificate's status text as a rounded, bordered badge whose colours depend on the
 * status value. The three inline CSS strings are built once at class load from the colour
 * constants. updateItem then picks one per item through resolveStyle, and empty rows clear text,
 * style and graphic.
 */
package br.com.quabelix.signcertificatedesktop.controller;

import br.com.quabelix.signcertificatedesktop.config.ApplicationConstants;
import br.com.quabelix.signcertificatedesktop.websocket.model.CertificateInfo;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;

/**
 * Célula de tabela que exibe o status de validação com estilo de badge.
 */
public class StatusBadgeCell extends TableCell<CertificateInfo, String> {

    private static final String COLOR_BADGE_VALID_BG      = "#E6FFB3";
    private static final String COLOR_BADGE_VALID_BORDER  = "#0C9348";
    private static final String COLOR_BADGE_VALID_TEXT    = "#0C9348";
    private static final String COLOR_BADGE_INVALID_BG    = "#FFE6E6";
    private static final String COLOR_BADGE_INVALID_BORDER= "#E74C3C";
    private static final String COLOR_BADGE_INVALID_TEXT  = "#E74C3C";
    private static final String COLOR_BADGE_WARN_BG       = "#FFF3CD";
    private static final String COLOR_BADGE_WARN_BORDER   = "#F39C12";
    private static final String COLOR_BADGE_WARN_TEXT     = "#E67E22";

    private static final int BADGE_RADIUS    = 6;
    private static final int BADGE_FONT_SIZE = 11;

    /**
     * Built once instead of on every update; the three strings differ only in their three colours.
     */
    private static final String BADGE_STYLE_VALID   = buildBadgeStyle(COLOR_BADGE_VALID_BG,   COLOR_BADGE_VALID_TEXT,   COLOR_BADGE_VALID_BORDER);
    private static final String BADGE_STYLE_INVALID = buildBadgeStyle(COLOR_BADGE_INVALID_BG, COLOR_BADGE_INVALID_TEXT, COLOR_BADGE_INVALID_BORDER);
    private static final String BADGE_STYLE_WARN    = buildBadgeStyle(COLOR_BADGE_WARN_BG,    COLOR_BADGE_WARN_TEXT,    COLOR_BADGE_WARN_BORDER);

    private static String buildBadgeStyle(String bg, String text, String border) {
        // For the valid colours this yields "-fx-background-color: #E6FFB3; -fx-text-fill:
        // #0C9348; ... -fx-background-radius: 6; ... -fx-font-size: 11px;".
        return "-fx-background-color: " + bg + "; -fx-text-fill: " + text +
               "; -fx-font-weight: normal;" +
               " -fx-background-radius: " + BADGE_RADIUS +
               "; -fx-border-radius: "    + BADGE_RADIUS +
               "; -fx-border-color: "     + border + ";" +
               " -fx-border-width: 1;" +
               " -fx-padding: 2 8;" +
               " -fx-font-size: " + BADGE_FONT_SIZE + "px;";
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        // The superclass call must come first so the cell's item and empty state are updated
        // before it is styled.
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
            // Cells are reused while scrolling, so the style is cleared to keep a blank row from
            // showing an earlier badge.
            setStyle("");
            setGraphic(null);
        } else {
            setText(item);
            setAlignment(Pos.CENTER);
            setStyle(resolveStyle(item));
        }
    }

    private static String resolveStyle(String status) {
        // Any status other than valid or the two unavailable kinds, including unknown or
        // unexpected text, falls through to the red invalid style.
        if (ApplicationConstants.STATUS_VALID.equals(status)) return BADGE_STYLE_VALID;
        if (ApplicationConstants.STATUS_REVOCATION_UNAVAILABLE.equals(status)
                || ApplicationConstants.STATUS_CHAIN_UNAVAILABLE_OFFLINE.equals(status)) return BADGE_STYLE_WARN;
        return BADGE_STYLE_INVALID;
    }
}
