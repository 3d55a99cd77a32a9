package fi.brivevo.androidutilslib;

public final class R {
    public static final class anim {
        public static int fade_in=0x7f040006;
    }
    public static final class attr {
        /** Determines if loaded image should be animated using fade-in animation
         */
        public static int animateFadeIn=0x7f010033;
        /** If set, view is loading the image from this url.
         */
        public static int imageUri=0x7f010035;
        /** 
         Resource that should be loaded when displaying initial loading indicator.
         */
        public static int loadingResource=0x7f010034;
        /** Asset image resource.
         */
        public static int srcAsset=0x7f010037;
        /** Raw resource SVG image
         */
        public static int srcRaw=0x7f010038;
        /** If set, view will request image from the target service with this target size
         */
        public static int targetImageSize=0x7f010036;
    }
    public static final class drawable {
        public static int ic_action_search=0x7f020081;
        public static int ic_launcher=0x7f020083;
    }
    public static final class string {
        public static int app_name=0x7f060000;
    }
    public static final class styleable {
        /** Attributes that can be used with a SvgImageView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #SvgImageView_srcAsset fi.brivevo.androidutilslib:srcAsset}</code></td><td> Asset image resource. </td></tr>
           <tr><td><code>{@link #SvgImageView_srcRaw fi.brivevo.androidutilslib:srcRaw}</code></td><td> Raw resource SVG image </td></tr>
           </table>
           @see #SvgImageView_srcAsset
           @see #SvgImageView_srcRaw
         */
        public static final int[] SvgImageView = {
            0x7f010037, 0x7f010038
        };
        /**
          <p>This symbol is the offset where the {@link fi.brivevo.androidutilslib.R.attr#srcAsset}
          attribute's value can be found in the {@link #SvgImageView} array.
          @attr name fi.brivevo.androidutilslib:srcAsset
        */
        public static int SvgImageView_srcAsset = 0;
        /**
          <p>This symbol is the offset where the {@link fi.brivevo.androidutilslib.R.attr#srcRaw}
          attribute's value can be found in the {@link #SvgImageView} array.
          @attr name fi.brivevo.androidutilslib:srcRaw
        */
        public static int SvgImageView_srcRaw = 1;
        /** Attributes that can be used with a WebImageView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #WebImageView_animateFadeIn fi.brivevo.androidutilslib:animateFadeIn}</code></td><td> Determines if loaded image should be animated using fade-in animation
 </td></tr>
           <tr><td><code>{@link #WebImageView_loadingResource fi.brivevo.androidutilslib:loadingResource}</code></td><td> 
 Resource that should be loaded when displaying initial loading indicator.
 </td></tr>
           <tr><td><code>{@link #WebImageView_imageUri fi.brivevo.androidutilslib:imageUri}</code></td><td> If set, view is loading the image from this url. </td></tr>
           <tr><td><code>{@link #WebImageView_targetImageSize fi.brivevo.androidutilslib:targetImageSize}</code></td><td> If set, view will request image from the target service with this target size </td></tr>
           </table>
           @see #WebImageView_animateFadeIn
           @see #WebImageView_imageUri
           @see #WebImageView_loadingResource
           @see #WebImageView_targetImageSize
         */
        public static final int[] WebImageView = {
            0x7f010033, 0x7f010034, 0x7f010035, 0x7f010036
        };
        /**
          <p>This symbol is the offset where the {@link fi.brivevo.androidutilslib.R.attr#animateFadeIn}
          attribute's value can be found in the {@link #WebImageView} array.
          @attr name fi.brivevo.androidutilslib:animateFadeIn
        */
        public static int WebImageView_animateFadeIn = 0;
        /**
          <p>This symbol is the offset where the {@link fi.brivevo.androidutilslib.R.attr#imageUri}
          attribute's value can be found in the {@link #WebImageView} array.
          @attr name fi.brivevo.androidutilslib:imageUri
        */
        public static int WebImageView_imageUri = 2;
        /**
          <p>This symbol is the offset where the {@link fi.brivevo.androidutilslib.R.attr#loadingResource}
          attribute's value can be found in the {@link #WebImageView} array.
          @attr name fi.brivevo.androidutilslib:loadingResource
        */
        public static int WebImageView_loadingResource = 1;
        /**
          <p>This symbol is the offset where the {@link fi.brivevo.androidutilslib.R.attr#targetImageSize}
          attribute's value can be found in the {@link #WebImageView} array.
          @attr name fi.brivevo.androidutilslib:targetImageSize
        */
        public static int WebImageView_targetImageSize = 3;
    };
    public static final class style {
        /** Base application theme.
     	*/
        public static int AppTheme=0x7f08000a;
    }
}
