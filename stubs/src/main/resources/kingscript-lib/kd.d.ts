// Declarations of the host's script SDK (stand-in host): the plugin bases a script may extend.
declare module "kd/bos/form/plugin" {
	export class AbstractFormPlugin {
		registerListener(e: any): void;
		afterBindData(e: any): void;
		getView(): any;
		getModel(): any;
	}
}
declare module "kd/bos/bill" {
	import { AbstractFormPlugin } from "kd/bos/form/plugin";
	export class AbstractBillPlugIn extends AbstractFormPlugin {}
}
