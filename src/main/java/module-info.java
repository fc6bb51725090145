/**
 * Module descriptor, opened for reflection at runtime, needing the smart-card, Bouncy Castle,
 * desktop, JSON, HTTP server, logging and management modules.
 */
open module fi.lorvodex.eid {
	requires java.smartcardio;
	requires org.bouncycastle.provider;
	requires org.bouncycastle.util;
	requires org.bouncycastle.pkix;
	requires java.desktop;
	requires com.fasterxml.jackson.databind;
	requires jdk.httpserver;
	requires java.logging;
	requires java.management;
	requires jnasmartcardio;

	// Service interfaces loaded through ServiceLoader, with the implementations listed below.
	uses fi.lorvodex.eid.rest.HttpEndpoint;
	uses fi.lorvodex.eid.ecard.CardClientFactory;

	provides fi.lorvodex.eid.ecard.CardClientFactory with
		fi.lorvodex.eid.ecard.impl.CosmoXClientFactory,
		fi.lorvodex.eid.ecard.impl.IDMeIDealClientFactory,
		fi.lorvodex.eid.ecard.impl.DefaultCardClientFactory;

	provides fi.lorvodex.eid.rest.HttpEndpoint with
			fi.lorvodex.eid.rest.v1.CMSPadesSignatureOp,
			fi.lorvodex.eid.rest.VersionOp;
}
