<!-- Stand-in for the DITA topic module (public id "-//OASIS//ELEMENTS DITA Topic//EN", system id
     "topic.mod") of IBM's DITA resource jar. Like the real module it gives the base elements
     their DITA class attribute by default, which KC reads (topic/MetaPreprocessor, topic/Topic,
     toc/DITATocBuilder); it declares nothing else, since KC does not validate. -->
<!ATTLIST topic         class CDATA "- topic/topic ">
<!ATTLIST title         class CDATA "- topic/title ">
<!ATTLIST titlealts     class CDATA "- topic/titlealts ">
<!ATTLIST searchtitle   class CDATA "- topic/searchtitle ">
<!ATTLIST shortdesc     class CDATA "- topic/shortdesc ">
<!ATTLIST prolog        class CDATA "- topic/prolog ">
<!ATTLIST body          class CDATA "- topic/body ">
<!ATTLIST section       class CDATA "- topic/section ">
<!ATTLIST example       class CDATA "- topic/example ">
<!ATTLIST p             class CDATA "- topic/p ">
<!ATTLIST ul            class CDATA "- topic/ul ">
<!ATTLIST ol            class CDATA "- topic/ol ">
<!ATTLIST li            class CDATA "- topic/li ">
<!ATTLIST image         class CDATA "- topic/image ">
<!ATTLIST xref          class CDATA "- topic/xref ">
<!ATTLIST related-links class CDATA "- topic/related-links ">
