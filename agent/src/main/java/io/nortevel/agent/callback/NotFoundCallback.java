/*
 * After the hooked call returns, records an attack when the request's guessed status code is 404
 * and the path's extension is not a common asset type. The record holds the request path, the
 * User-agent header, the HTTP method and the server name. Every branch returns NO_ACTION, so the
 * callback only records and never alters the call.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableSet;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.untyped.UntypedHttpServletRequest;
import io.nortevel.agent.util.CaseInsensitiveMap;
import io.nortevel.agent.util.GuavaMaps;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class NotFoundCallback extends Callback.IgnoringSimplifiedbindingAccessorStore {
	private static final Set<String> IGNORED_EXTENSIONS = Collections.newSetFromMap( new CaseInsensitiveMap<>() );

	static {
		IGNORED_EXTENSIONS.addAll( ImmutableSet.of("css", "gif","jpg", "jpeg", "png", "svg", "ico", "webp", "pdf", "woff") );
	}

	public NotFoundCallback( Rule rule, Map ignored ) {
		super( rule );
	}

	@Override
	protected boolean shouldPostRun() {
		return true;
	}

	@Override
	protected Map<String, Object> doPost( RuleExecutionContext executionCtx, CallContext.Exit callCtx ) {
		HttpReqContext ctx = executionCtx.getRequestContext();
		int guessedStatusCode = ctx.getGuessedStatusCode();
		// Any status other than 404 stops here, before the request is read.
		if( guessedStatusCode != 404 ) {
			return NO_ACTION;
		}
		UntypedHttpServletRequest request = ctx.getRequest();
		String requestURI = request.getRequestURI();

		String ext = extractExtension( requestURI );

		if( IGNORED_EXTENSIONS.contains( ext ) ) {
			return NO_ACTION;
		}

		String userAgent = ctx.getRequestHeaderMap().get( "User-agent" );
		String method = request.getMethod();
		String serverName = request.getServerName();

		recordAttack( executionCtx, GuavaMaps.NullStrippingImmutableMaps.of( "path", requestURI,
				"ua", userAgent,
				"verb", method,
				"host", serverName) );

		return NO_ACTION;
	}

	/**
	 * Takes the text after the last dot anywhere in the path. "/logo.png" gives "png" and
	 * "/v1.2/users" gives "2/users". A path with no dot gives an empty string, which is not in the
	 * ignored set, so that request is still recorded.
	 */
	private static String extractExtension( String path ) {
		int idx = path.lastIndexOf( '.' );
		if( idx == -1 ) {
			return "";
		}
		return path.substring( idx + 1 );
	}
}
