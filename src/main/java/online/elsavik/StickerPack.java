/*
 * Holds one pack's description. The fields set through the constructor are fixed, while the two
 * store links and the sticker list are filled in later through their setters. getStickers returns
 * null until setStickers has run. It returns the same list it was given, so later changes to that
 * list show through the pack.
 */
package online.elsavik;

import java.util.List;

/**
 * One sticker pack as the content provider describes it to WhatsApp.
 */
public class StickerPack {
    final String identifier;
    final String name;
    final String publisher;
    final String trayImageFile;
    final String publisherEmail;
    final String publisherWebsite;
    final String privacyPolicyWebsite;
    final String licenseAgreementWebsite;
    final String imageDataVersion;
    final boolean avoidCache;
    final boolean animatedStickerPack;

    /**
     * The constructor does not set these package-private links, so they stay null until their
     * setters run.
     */
    String androidPlayStoreLink;
    String iosAppStoreLink;
    private List<Sticker> stickers;

    StickerPack(String identifier, String name, String publisher, String trayImageFile, String publisherEmail,
                String publisherWebsite, String privacyPolicyWebsite, String licenseAgreementWebsite,
                String imageDataVersion, boolean avoidCache, boolean animatedStickerPack) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
        this.imageDataVersion = imageDataVersion;
        this.avoidCache = avoidCache;
        this.animatedStickerPack = animatedStickerPack;
    }

    void setAndroidPlayStoreLink(String androidPlayStoreLink) {
        this.androidPlayStoreLink = androidPlayStoreLink;
    }

    void setIosAppStoreLink(String iosAppStoreLink) {
        this.iosAppStoreLink = iosAppStoreLink;
    }

    void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
    }

    public List<Sticker> getStickers() {
        return stickers;
    }
}
