// Evaluated into each Nashorn bindings of JsEvaluator.NashornAdapter, which wraps every rule
// function with nortevel_nashorn_wrap: the rule's function gets the call's arguments as they are.
function nortevel_nashorn_wrap(func) {
    return function nortevel_nashorn_wrapper() {
        return func.apply(this, arguments);
    };
}
